package app.calbelio

/** Runs on the main thread with the page's WebView; kind 2 hands a POST /message body to the page SDK. */
class WebTask(private val json: String, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 2) AppContext.webView?.evaluateJavascript("window.__calbelioReceive && window.__calbelioReceive($json);", null)
    }
}
