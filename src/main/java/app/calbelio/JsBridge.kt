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
            put("name", type.take(64))
            put("data", element)
        }.toString()
        // Keep only safe characters in the event name.
        val filtered = type.filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }
        var name = filtered.take(64).trim('.', '_', '-')
        // An empty cleaned name emits nothing. Names matching a page prefix gain "page.", and
        // "ui." is added when the name has no dot.
        if (name.length != 0) {
            if (DebugState.namespacePrefixes.any { name.startsWith(it, ignoreCase = true) }) {
                name = "page.$name"
            }
            DebugState.recordEvent(if (!name.contains('.')) "ui.$name" else name, payload)
        }
    }

    @JavascriptInterface
    fun getInfo(): String = try {
        AppContext.buildDeviceInfo().toString()
    } catch (e: Exception) {
        "{}"
    }
}
