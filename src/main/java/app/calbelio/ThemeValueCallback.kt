/*
 * Acts on the theme-detection answer for one finished page. A "theme" answer unlocks the activity
 * only when WebBridge has neither a pending URL nor loaded HTML. Any other answer ends loading,
 * locks the activity, and records system.page with the JSON-quoted URL. Both paths refresh
 * visibility.
 */
package app.calbelio

import android.webkit.ValueCallback
import com.calbelio.app.MainActivity
import org.json.JSONObject

/** Receives the value of `window.__CALBELIO_KIND`: a theme page answers `"theme"`,
 *  any other page is reported as `system.page`. */
internal class ThemeValueCallback(
    private val activity: MainActivity,
    private val url: String,
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // The value arrives JSON-encoded, so "\"theme\"" becomes theme; null or "\"\"" fall to the
        // else branch.
        val kind = value?.trim('"')
        if (kind == "theme") {
            if (WebBridge.pendingUrl == null && WebBridge.loadedHtml == null) {
                activity.isLocked.value = false
            }
            activity.refreshVisibility()
        } else {
            WebBridge.isLoading = false
            activity.isLocked.value = true
            activity.refreshVisibility()
            WebBridge.recordEvent(
                "system.page",
                """{"url":${JSONObject.quote(url)}}""",
            )
        }
    }
}
