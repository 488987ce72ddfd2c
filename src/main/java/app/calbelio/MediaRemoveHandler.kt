/*
 * Deletes one cached media item. It checks the "render" permission, requires an id query
 * parameter, removes the matching file and index entry, and replies with JSON that says whether
 * anything was removed.
 */
package app.calbelio

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.http.HttpStatusCode
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun MediaRemoveHandler(context: RoutingContext) {
    val call = context.call
    val denied = AppContext.ctx?.getString(2131624110) ?: ""
    // A false result ends the handler with no further response from this function.
    if (!RequestGuard.checkPermission(call, "render", denied)) return

    val id = call.request.queryParameters["id"]
    if (id == null) {
        val msg = AppContext.ctx?.getString(2131624002) ?: ""
        val response = RequestGuard.errorObject("bad_request", msg)
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(response, TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull()))
        return
    }

    val rest = MediaStore.loadIndex()
    val target = rest.find { it.id == id }
    // If no entry matches, nothing is deleted or saved and ok is false.
    val ok = if (target != null) {
        // A failed file delete is ignored, and the index entry is still removed.
        try {
            MediaStore.fileFor(target).delete()
        } catch (_: Exception) {
        }
        rest.removeAll { it.id == id }
        // saveIndex takes no arguments, so the pruned list goes into MediaStore.entries before it
        // runs.
        MediaStore.entries = rest
        MediaStore.saveIndex()
        true
    } else {
        false
    }
    val response = buildJsonObject {
        put("ok", ok)
        put("type", "media")
        // This echoes the requested id even when ok is false.
        put("removed", id)
    }
    call.respond(response, TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull()))
}
