/*
 * Sends each web console message to the Android info log with its level, text, source and line,
 * and returns false so default handling is kept.
 */
package app.calbelio

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class ConsoleLogChromeClient : WebChromeClient() {
    override fun onConsoleMessage(m: ConsoleMessage): Boolean {
        Log.i("calbelio-web", "[${m.messageLevel()}] ${m.message()} @${m.sourceId()}:${m.lineNumber()}")
        return false
    }
}
