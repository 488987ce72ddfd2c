/*
 * Builds a JSON object from the shared debug state, the power service, stored preferences and the
 * app context, then sends it as the response to the routed call. Every value is read when the
 * request arrives, so each response reflects that moment.
 */
package app.calbelio

import android.content.Context
import android.os.PowerManager
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Responds with a JSON snapshot of the live in-process state, for debugging.
 */
internal object DebugStateDumper {
    suspend fun dump(context: RoutingContext) {
        val call = context.call
        call.respond(buildJsonObject {
            // True when either a pending URL or loaded HTML is set.
            put("hasContent", JsonPrimitive(DebugState.pendingUrl != null || DebugState.loadedHtml != null))
            // A pending URL wins over inline HTML; with neither set, url is an empty string.
            put("url", JsonPrimitive(DebugState.pendingUrl ?: if (DebugState.loadedHtml != null) "(inline-html)" else ""))
            // Reports only whether queued HTML exists, separately from pendingUrl.
            put("pending", JsonPrimitive(DebugState.queuedHtml != null))
            // Falls back to "screen on" if the context is not ready or the lookup fails
            val screenOn = try {
                val pmState = AppContext.ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                pmState.isInteractive
            } catch (_: Exception) { true }
            put("screenOn", JsonPrimitive(screenOn))
            put("brightness", JsonPrimitive(AppContext.getPreference("brightness")))
            put("theme", JsonPrimitive(CastSettings.getTheme()))
            put("fontScale", JsonPrimitive(AppContext.getPreference("fontScale")))
            put("activityAlive", JsonPrimitive(AppContext.activity != null))
            put("foreground", JsonPrimitive(AppContext.foreground))
            // Runs before eventSeq is read, so lastSeq shows whatever loadSeq has just loaded.
            DebugState.loadSeq()
            put("lastSeq", JsonPrimitive(DebugState.eventSeq.get()))
            put("paramDbg", JsonPrimitive(AppContext.hostLabel))
        })
    }
}
