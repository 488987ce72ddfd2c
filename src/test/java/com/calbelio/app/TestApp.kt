/*
 * Starts the app the way the system would and talks to its HTTP server over real sockets on
 * 127.0.0.1. start() first clears the app's singletons, then sets up MainActivity and gives its
 * files dir free space. It then creates the service from the intent the activity started and waits
 * for AppContext.server. http(), get(), post() and raw() read AppContext.port, so they belong
 * after start(). Reply holds one answer: raw() fills its head, while http() leaves the head empty
 * and fills the headers instead.
 */
package com.calbelio.app

import android.os.Looper
import app.calbelio.AppContext
import app.calbelio.DebugState
import app.calbelio.HistoryStore
import app.calbelio.MediaCache
import app.calbelio.ThemeStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.android.controller.ActivityController

/** An answer of the app's HTTP server. */
class Reply(val status: Int, val body: String, val headers: Map<String, List<String>>, val head: String = "") {
    /**
     * The body is parsed again on every access; a body that is not a JSON object, such as "ok"
     * from /health, throws.
     */
    val json: JsonObject get() = Json.parseToJsonElement(body).jsonObject
}

/** Starts the app as the system would: MainActivity, then the service it asked for. */
object TestApp {
    fun start(): ActivityController<MainActivity> {
        // A new process in all but the JVM: the app's singletons forget the previous test.
        AppContext.serviceRegistered = false
        AppContext.tokens = null
        HistoryStore.entries.clear()
        HistoryStore.loaded = false
        MediaCache.entries = null
        ThemeStore.cachedThemes = null
        DebugState.reset()
        // setup() takes the activity through create, start and resume, so it is in the foreground
        // when this returns.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The device has 1 GiB of free storage (Robolectric's StatFs reports none).
        ShadowStatFs.registerStats(controller.get().filesDir, 262144, 262144, 262144)
        // Robolectric records started services without running them, hence the explicit create().
        val intent = shadowOf(controller.get().application).nextStartedService
        Robolectric.buildService(CalbeLioService::class.java, intent).create()
        // Gives the server up to 20 s; on timeout this returns anyway, without an error.
        val end = System.currentTimeMillis() + 20_000
        while (AppContext.server == null && System.currentTimeMillis() < end) Thread.sleep(50)
        return controller
    }

    /**
     * Runs every task already due on the main looper, which Robolectric does not run by itself.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun http(
        method: String,
        path: String,
        body: ByteArray? = null,
        type: String? = "application/json",
        headers: Map<String, String> = emptyMap(),
    ): Reply {
        val c = URL("http://127.0.0.1:${AppContext.port}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 5000
        c.readTimeout = 40_000
        // The Content-Type is sent only with a body; passing type = null sends a body without one.
        if (body != null && type != null) c.setRequestProperty("Content-Type", type)
        // These headers are set after the type, so a Content-Type in headers replaces it.
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body) }
        }
        val status = c.responseCode
        // For a status of 400 or above, HttpURLConnection throws on inputStream and gives the body
        // through errorStream. errorStream may be null, and the body is then "".
        val text = (if (status < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        // headerFields lists the status line under a null key, which is dropped here.
        return Reply(status, text, c.headerFields.filterKeys { it != null })
    }

    /** Sends [head] (request line and headers, no blank line) as it is; the status and body come back. */
    fun raw(head: String): Reply {
        java.net.Socket("127.0.0.1", AppContext.port).use { socket ->
            socket.getOutputStream().write((head.trimEnd() + "\r\nConnection: close\r\n\r\n").toByteArray())
            val text = socket.getInputStream().bufferedReader().readText()
            // "HTTP/1.1 404 Not Found" gives status 404 from the three characters after the first
            // space; head is everything before the first blank line.
            return Reply(text.substringAfter(' ').take(3).toInt(), text.substringAfter("\r\n\r\n"), emptyMap(), text.substringBefore("\r\n\r\n"))
        }
    }

    fun get(path: String, headers: Map<String, String> = emptyMap()) = http("GET", path, headers = headers)
    fun post(path: String, json: String, headers: Map<String, String> = emptyMap()) =
        http("POST", path, json.toByteArray(), headers = headers)
}
