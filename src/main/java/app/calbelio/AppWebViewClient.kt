/*
 * Runs the app's WebView page lifecycle. After each finished page other than about:blank, it
 * injects a script bundled in the assets, gives the view focus, and asks the page for
 * window.__CALBELIO_KIND, passing the answer to ThemeValueCallback. Main-frame network and HTTP
 * failures clear WebBridge.isLoading and record a page.error event whose JSON holds url, code and
 * message; failures of subresources are ignored. Navigation to any scheme other than http or https
 * is cancelled.
 */
package app.calbelio

import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.calbelio.app.MainActivity
import com.calbelio.app.R
import org.json.JSONObject

internal class AppWebViewClient(
    private val activity: MainActivity,
) : WebViewClient() {

    /**
     * The detection expression falls back to an empty string, so a page that never sets the global
     * still gets a defined string answer and reaches the callback's non-theme branch.
     */
    override fun onPageFinished(view: WebView, finishedUrl: String?) {
        // about:blank gets neither the SDK nor theme detection.
        if (finishedUrl == "about:blank") return

        // Inject the bridge SDK before theme detection.
        try {
            // use closes the reader even if readText throws; a missing or unreadable asset lands
            // in the catch, so theme detection below still runs.
            val script = activity.assets.open("calbelio-sdk.js").bufferedReader().use { reader ->
                reader.readText()
            }
            // The null callback means the script's result is discarded.
            view.evaluateJavascript(script, null)
        } catch (e: Exception) {
            // The page stays without the SDK.
        }

        view.requestFocus(View.FOCUS_DOWN)

        // Theme detection: theme pages set window.__CALBELIO_KIND.
        view.evaluateJavascript(
            "window.__CALBELIO_KIND||''",
            ThemeValueCallback(activity, finishedUrl.orEmpty()),
        )
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Only top-level document failures count; a failing image or script inside the page leaves
        // state untouched.
        if (!request.isForMainFrame) return
        // The load is treated as over once the main document fails.
        WebBridge.isLoading = false
        // Main-frame load failures are reported as page.error.
        val errorJson = JSONObject()
            .put("url", request.url?.toString() ?: "")
            .put("code", runCatching { error.errorCode }.getOrDefault(-1))
            .put(
                "message",
                runCatching { error.description?.toString() }.getOrNull()
                    ?: runCatching { AppContext.ctx }.getOrNull()?.getString(R.string.calbelio_page_error_unknown)
                    ?: "",
            )
            .toString()
        // runCatching guards each getter. If errorCode throws, code becomes -1. If there is no
        // description, message becomes the localized unknown-error string, and becomes "" if
        // AppContext.ctx is unavailable.
        WebBridge.recordEvent("page.error", errorJson)
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        if (!request.isForMainFrame) return
        WebBridge.isLoading = false
        // The message is derived from the status alone; for example, a 404 response gives
        // {"code":404,"message":"HTTP 404"} plus the url.
        val errorJson = JSONObject()
            .put("url", request.url?.toString() ?: "")
            .put("code", errorResponse.statusCode)
            .put("message", "HTTP ${errorResponse.statusCode}")
            .toString()
        WebBridge.recordEvent("page.error", errorJson)
    }

    /** URLs with a scheme other than http(s) are not loaded. */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Returning true cancels the load. For example, "mailto" and "intent" return true, while
        // "HTTPS" returns false because the match ignores case. A URL with no scheme returns false
        // and loads normally.
        val scheme = request.url?.scheme
        return scheme != null &&
            !scheme.equals("http", ignoreCase = true) &&
            !scheme.equals("https", ignoreCase = true)
    }
}
