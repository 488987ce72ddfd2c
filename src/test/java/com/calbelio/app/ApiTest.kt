package com.calbelio.app

import android.content.Context
import app.calbelio.AppContext
import app.calbelio.AppPrefs
import app.calbelio.DebugState
import app.calbelio.ThemeStore
import java.io.File
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Before
    fun start() {
        TestApp.start()
    }

    private fun code(r: Reply) = r.json["code"]!!.jsonPrimitive.content

    @Test
    fun guardRefusesForeignHostOriginAndContentTypeAndAnswersPreflight() {
        val host = TestApp.raw("GET /info HTTP/1.1\r\nHost: example.com")
        assertEquals(403, host.status)
        assertEquals("bad_host", Json.parseToJsonElement(host.body).jsonObject["code"]!!.jsonPrimitive.content)
        // HttpURLConnection leaves out Host and Origin headers, so these go over a plain socket.
        val origin = TestApp.raw("GET /info HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: http://evil.example")
        assertEquals(403, origin.status)
        assertEquals("cross_origin_denied", code(origin))
        // A page of this server sends its Origin with the port.
        assertEquals(200, TestApp.raw("GET /info HTTP/1.1\r\nHost: 127.0.0.1:${AppContext.port}\r\nOrigin: http://127.0.0.1:${AppContext.port}").status)
        val type = TestApp.http("POST", "/render", "{}".toByteArray(), "text/plain")
        assertEquals(415, type.status)
        val preflight = TestApp.raw("OPTIONS /render HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: http://calbelio.local")
        assertEquals(204, preflight.status)
        assertTrue(preflight.head.contains("Access-Control-Allow-Origin: http://calbelio.local"))
    }

    @Test
    fun passwordModeNeedsATokenAndLocksAfterFiveFailures() {
        assertEquals("public", TestApp.post("/auth", "{}").json["type"]!!.jsonPrimitive.content)
        AppPrefs.setPassword("secret")
        AppPrefs.sp.edit().putString("mode", "auth").commit()
        assertEquals(401, TestApp.get("/history").status)
        val token = TestApp.post("/auth", """{"password":"secret"}""").json["token"]!!.jsonPrimitive.content
        assertEquals(32, token.length)
        assertEquals(200, TestApp.get("/history", mapOf("Authorization" to "Bearer $token")).status)
        // Five failures at once are all counted: four get 401 and the fifth locks.
        val pool = Executors.newFixedThreadPool(5)
        val wrong = (1..5).map { pool.submit<Int> { TestApp.post("/auth", """{"password":"wrong"}""").status } }
        assertEquals(listOf(401, 401, 401, 401, 429), wrong.map { it.get() }.sorted())
        pool.shutdown()
        assertEquals(429, TestApp.post("/auth", """{"password":"secret"}""").status)
        val events = TestApp.get("/events?after=0", mapOf("Authorization" to "Bearer $token")).json["events"]!!.jsonArray
        assertTrue(events.any { it.jsonObject["kind"]!!.jsonPrimitive.content == "auth.granted" })
        assertTrue(events.any { it.jsonObject["kind"]!!.jsonPrimitive.content == "auth.denied" })
    }

    @Test
    fun renderShowsHtmlAndUrlsAndRefusesBadInput() {
        val html = TestApp.post("/render", """{"html":"<html><head><title>Menu</title></head><body>hi</body></html>"}""")
        assertEquals(200, html.status)
        assertEquals("<html><head><title>Menu</title></head><body>hi</body></html>", DebugState.loadedHtml)
        assertEquals(200, TestApp.post("/render", """{"url":"https://example.com/a"}""").status)
        assertEquals("https://example.com/a", DebugState.pendingUrl)
        assertEquals("bad_url", code(TestApp.post("/render", """{"url":"file:///etc/passwd"}""")))
        assertEquals("bad_json", code(TestApp.post("/render", "[1,")))
        assertEquals(200, TestApp.post("/render", "{}").status)
        assertEquals(null, DebugState.pendingUrl)
        val history = Json.parseToJsonElement(TestApp.get("/history").body).jsonArray
        assertEquals(listOf("example.com/a", "Menu"), history.map { it.jsonObject["title"]!!.jsonPrimitive.content })
    }

    @Test
    fun mediaUploadListRangedDownloadDeleteAndItsEvent() {
        val bytes = ByteArray(1000) { it.toByte() }
        val up = TestApp.http("POST", "/media?name=clip.mp3", bytes, "audio/mpeg")
        assertEquals(200, up.status)
        val id = up.json["id"]!!.jsonPrimitive.content
        val list = TestApp.get("/media").json
        assertEquals(1000L, list["used"]!!.jsonPrimitive.long)
        assertEquals(id, list["media"]!!.jsonArray.single().jsonObject["id"]!!.jsonPrimitive.content)
        assertEquals("audio/mpeg", list["media"]!!.jsonArray.single().jsonObject["type"]!!.jsonPrimitive.content)
        val part = TestApp.get("/media/$id", mapOf("Range" to "bytes=10-19"))
        assertEquals(206, part.status)
        assertEquals("bytes 10-19/1000", part.headers["Content-Range"]!!.first())
        assertEquals(416, TestApp.get("/media/$id", mapOf("Range" to "bytes=2000-")).status)
        assertEquals(200, TestApp.get("/media/$id").status)
        val events = TestApp.get("/events?after=0").json["events"]!!.jsonArray
        assertEquals("media.add", events.last().jsonObject["kind"]!!.jsonPrimitive.content)
        assertEquals(id, events.last().jsonObject["data"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        // Once the events stop coming, the delivery thread saves the sequence for the next start.
        val seq = AppContext.ctx.getSharedPreferences("calbelio_events", Context.MODE_PRIVATE)
        val end = System.currentTimeMillis() + 5000
        while (seq.getLong("seq", 0) != DebugState.eventSeq.get() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(DebugState.eventSeq.get(), seq.getLong("seq", 0))
        assertEquals("true", TestApp.http("DELETE", "/media?id=$id", "{}".toByteArray()).json["ok"]!!.jsonPrimitive.content)
        assertEquals(404, TestApp.get("/media/$id").status)
    }

    @Test
    fun themeAddActivateAndRemove() {
        // A malformed entry in the registry costs no other theme when one is added.
        File(ThemeStore.themesDir(), "registry.json").writeText("""[{"id":"old","name":"Old"},7]""")
        ThemeStore.cachedThemes = null
        val added = TestApp.post("/theme", """{"html":"<html><body>mine</body></html>","id":"mine","name":"Mine","activate":true}""")
        assertEquals("mine", added.json["id"]!!.jsonPrimitive.content)
        val themes = TestApp.get("/themes").json
        assertEquals("mine", themes["current"]!!.jsonPrimitive.content)
        assertTrue(themes["themes"]!!.jsonArray.any { it.jsonObject["id"]!!.jsonPrimitive.content == "mine" })
        assertTrue(themes["themes"]!!.jsonArray.any { it.jsonObject["id"]!!.jsonPrimitive.content == "old" })
        assertEquals(400, TestApp.post("/theme", """{"html":"<p>x</p>","id":"native"}""").status)
        assertEquals("true", TestApp.http("DELETE", "/theme?id=mine", "{}".toByteArray()).json["ok"]!!.jsonPrimitive.content)
        assertEquals("native", TestApp.get("/themes").json["current"]!!.jsonPrimitive.content)
    }

    @Test
    fun paramsMessageAndState() {
        assertEquals(200, TestApp.post("/param", """{"key":"fontScale","value":"1.5"}""").status)
        assertEquals("1.5", TestApp.get("/param").json["fontScale"]!!.jsonPrimitive.content)
        val unknown = TestApp.post("/param", """{"key":"colour","value":"red"}""")
        assertEquals(400, unknown.status)
        assertEquals("unknown_param", code(unknown))
        assertEquals("message", TestApp.post("/message", """{"text":"hello"}""").json["type"]!!.jsonPrimitive.content)
        assertNotNull(TestApp.get("/state").json["lastSeq"])
    }
}
