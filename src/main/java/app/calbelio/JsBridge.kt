package app.calbelio

import android.webkit.JavascriptInterface
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class JsBridge {
    @JavascriptInterface
    @Throws(IOException::class)
    fun emit(type: String, data: String?) {
        // Missing data becomes JSON null, and malformed data becomes JsonNull instead of failing
        // the call.
        val element: JsonElement = try {
            Json.parseToJsonElement(data ?: "null")
        } catch (e: Exception) {
            JsonNull
        }
        val payload = buildJsonObject {
            put("name", Y3.o_2.c1(64, type))
            put("data", element)
        }.toString()
        // Keep only safe characters in the event name.
        val filtered = type.filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }
        var name = Y3.o_2.e1(Y3.o_2.c1(64, filtered), '.', '_', '-')
        // An empty cleaned name emits nothing. Names matching a page prefix gain "page.", and
        // "ui." is added whenever r0(name, '.') is false.
        if (name.length != 0) {
            if (EventBus.pageEventPrefixes.any { Y3.v_2.n0(name, it as String, true) }) {
                name = "page.$name"
            }
            EventBus.emit(if (!Y3.o_2.r0(name, '.')) "ui.$name" else name, payload)
        }
    }

    @JavascriptInterface
    fun getInfo(): String = try {
        Util.buildDeviceInfo().toString()
    } catch (e: Exception) {
        "{}"
    }
}
