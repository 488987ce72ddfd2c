/*
 * Checks that content pushed to the app's HTTP endpoints reaches the WebView, and that what the
 * page reports comes back through the /events feed. Each test starts the app with TestApp.start(),
 * posts JSON over real HTTP, idles the main looper so the posted UI work runs, and then inspects
 * the Robolectric shadow of AppContext.webView. That shadow holds the last loaded data or URL, the
 * last evaluated script and its callback, and the registered JavaScript interface. A page load is
 * simulated by calling the WebViewClient's onPageFinished and then answering the evaluated script
 * with a JSON-encoded value, as the WebView would.
 */
package com.calbelio.app

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.net.Uri
import app.calbelio.AppContext
import app.calbelio.DebugState
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * Reads AppContext.webView afresh on each call; the !! fails the test if no activity has
     * created it, so call this only after TestApp.start().
     */
    private fun web() = shadowOf(AppContext.webView!!)

    /**
     * after=0 asks for the whole feed; the tests read last() and takeLast() as the newest events,
     * so they rely on the server listing events oldest first.
     */
    private fun events() = TestApp.get("/events?after=0").json["events"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun inlineHtmlGetsPreambleSdkAndBridgeAndUrlsDoNot() {
        TestApp.start()
        TestApp.post("/render", """{"html":"<html><head></head><body>hi</body></html>"}""")
        TestApp.idle()
        // Expected layout: the language script and then the kind script right after <head>, the
        // CalbeLio bridge object later on, and the page's own body untouched at the very end.
        val data = web().lastLoadDataWithBaseURL.data
        assertTrue(data.startsWith("<html><head><script>window.__CALBELIO_LANG__=\"en\";</script><script>window.__CALBELIO_KIND=\"content\";</script>"))
        assertTrue(data.contains("window.CalbeLio = {") && data.endsWith("<body>hi</body></html>"))
        assertNotNull(web().getJavascriptInterface("AndroidCalbeLio"))
        // The page reports itself loaded and not a theme: the activity locks onto it and shows it.
        web().webViewClient.onPageFinished(AppContext.webView!!, "https://demoapp.example/")
        // The callback gets the script's result JSON-encoded, so the string content arrives with
        // its quotes.
        web().lastEvaluatedJavascriptCallback.onReceiveValue("\"content\"")
        assertEquals(View.VISIBLE, AppContext.webView!!.visibility)

        // A URL goes through loadUrl instead of loadDataWithBaseURL, and the bridge interface that
        // inline HTML added is removed for it.
        TestApp.post("/render", """{"url":"https://example.com/"}""")
        TestApp.idle()
        assertEquals("https://example.com/", web().lastLoadedUrl)
        assertNull(web().getJavascriptInterface("AndroidCalbeLio"))
    }

    @Test
    fun aRenderInTheBackgroundIsReplayedInTheForeground() {
        val activity = TestApp.start()
        // In the background an HTML render is queued and answered with 202. A URL render is
        // refused with 409 and, as the end of this test shows, is not replayed.
        activity.pause().stop()
        val queued = TestApp.post("/render", """{"html":"<p>later</p>"}""")
        assertEquals(202, queued.status)
        assertEquals(409, TestApp.post("/render", """{"url":"https://example.com/"}""").status)
        // Coming back to the foreground replays the queued HTML, which then ends the loaded data,
        // and clears DebugState.queuedHtml.
        activity.restart().resume()
        TestApp.idle()
        assertTrue(web().lastLoadDataWithBaseURL.data.endsWith("<p>later</p>"))
        assertNull(DebugState.queuedHtml)
    }

    @Test
    fun anActivatedThemePageIsShownWithTheBarAndRecognised() {
        val activity = TestApp.start().get()
        // activate:true loads the theme at once; it is marked with the kind value theme and shown
        // together with the bar.
        TestApp.post("/theme", """{"html":"<html><head></head><body>theme</body></html>","id":"t1","activate":true}""")
        TestApp.idle()
        assertTrue(web().lastLoadDataWithBaseURL.data.contains("window.__CALBELIO_KIND=\"theme\""))
        assertEquals(View.VISIBLE, AppContext.webView!!.visibility)
        // The bar is taken as the third child of the WebView's parent, so a change in that layout
        // order breaks this lookup.
        val bar = (AppContext.webView!!.parent as ViewGroup).getChildAt(2) as ViewGroup
        assertEquals(View.VISIBLE, bar.visibility)

        web().webViewClient.onPageFinished(AppContext.webView!!, "https://demoapp.example/")
        // After a load the activity asks the page for its kind; an unset kind evaluates to the
        // empty string.
        assertEquals("window.__CALBELIO_KIND||''", web().lastEvaluatedJavascript)
        // A theme answer leaves the activity unlocked.
        web().lastEvaluatedJavascriptCallback.onReceiveValue("\"theme\"")
        assertEquals(false, activity.isLocked.value)
        // RIGHT moves into the bar; the bar's second button opens the settings.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(bar.getChildAt(0).isFocused)
        bar.getChildAt(1).performClick()
        assertTrue(activity.settingsOpen.value)
        assertEquals(View.GONE, bar.visibility)
        // An empty answer, as from a page without the kind script, locks the activity, and the
        // newest event is then system.page.
        web().lastEvaluatedJavascriptCallback.onReceiveValue("\"\"")
        assertEquals(true, activity.isLocked.value)
        assertEquals("system.page", events().last()["kind"]!!.jsonPrimitive.content)
    }

    @Test
    fun pageEventsErrorsMessagesAndParamsReachTheirPlaces() {
        val activity = TestApp.start().get()
        // As the check below shows, "..tap!.." is recorded as ui.tap, and system.fake is filed as
        // page.system.fake rather than as a system event. "!!!" leaves no event at all, since the
        // three newest kinds are those two and page.error.
        DebugState.jsBridge.emit("..tap!..", """{"x":1}""")
        DebugState.jsBridge.emit("system.fake", null)
        DebugState.jsBridge.emit("!!!", "{}")
        // A bare main-frame GET, only as much as onReceivedHttpError needs.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://example.com/missing")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        web().webViewClient.onReceivedHttpError(AppContext.webView!!, request, WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        val kinds = events().map { it["kind"]!!.jsonPrimitive.content }
        assertEquals(listOf("ui.tap", "page.system.fake", "page.error"), kinds.takeLast(3))
        // The HTTP status is reported as data.code, here 404.
        assertEquals("404", events().last()["data"]!!.jsonObject["code"]!!.jsonPrimitive.content)

        TestApp.post("/message", """{"text":"hello"}""")
        TestApp.idle()
        // The message reaches the page as a JSON object, and the && guard skips the call when the
        // page defines no window.__calbelioReceive.
        assertEquals("window.__calbelioReceive && window.__calbelioReceive({\"text\":\"hello\"});", web().lastEvaluatedJavascript)

        TestApp.post("/param", """{"key":"fontScale","value":"1.5"}""")
        TestApp.post("/param", """{"key":"brightness","value":"0.5"}""")
        TestApp.idle()
        // A fontScale of 1.5 becomes a textZoom of 150, that is 1.5 × 100; a brightness of 0.5
        // becomes the window's screenBrightness unchanged.
        assertEquals(150, AppContext.webView!!.settings.textZoom)
        assertEquals(0.5f, activity.window.attributes.screenBrightness)
    }
}
