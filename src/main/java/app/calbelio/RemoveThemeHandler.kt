/*
 * Deletes a user theme named by the "id" query parameter. Steps run in order: permission check,
 * guard against "native" and asset-backed ids, registry filtering, HTML file deletion, registry
 * save and cache update, then a fallback to "native" if the removed theme was active. A missing id
 * gives 400; a protected or unknown id still gets a normal response with "ok" false.
 */
package app.calbelio

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingCall
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.io.File

/**
 * Removes a user theme given by the "id" query parameter. "native" and built-in themes are kept.
 */
class RemoveThemeHandler {

    suspend fun handle(call: RoutingCall) {
        val context = appContext
        val errMessage = if (context != null) context.getString(R.string.settings_permission_remove_theme) else ""
        // The same "render" permission key as theme upload is checked, with a removal-specific
        // message.
        if (!RequestGuard.checkPermission(call, "render", errMessage)) return
        val id = call.request.queryParameters["id"]
        if (id != null) {
            var removed = false
            if (id != "native" && !ThemeStore.assetPaths.containsKey(id)) {
                val list = ThemeStore.loadRegistry().toMutableList()
                // removeAll is true only when at least one entry matched, and drops every entry
                // with that id.
                removed = list.removeAll { it.id == id }
                if (removed) {
                    try {
                        // A failed or throwing file delete does not stop the registry from being
                        // updated.
                        File(ThemeStore.themesDir(), "$id.html").delete()
                    } catch (e: Exception) {
                        // ignored
                    }
                    ThemeStore.saveRegistry(list)
                    // The cache is set to the same list that was saved, so later reads match the
                    // stored registry.
                    ThemeStore.cachedThemes = list
                    // Only when the removed theme was the active one is the setting reset and a
                    // refresh posted.
                    if (CastSettings.getTheme() == id) {
                        CastSettings.setTheme("native")
                        val activity = appActivity
                        activity?.runOnUiThread(
                            RefreshAction(2)
                        )
                    }
                }
            }
            call.respond(
                buildJsonObject {
                    put("ok", JsonPrimitive(removed))
                    put("type", JsonPrimitive("theme"))
                    put("removed", JsonPrimitive(id))
                }
            )
            return
        }
        val c = appContext
        val msg = if (c != null) c.getString(R.string.error_missing_theme_id) else ""
        val error = RequestGuard.errorObject("bad_request", msg)
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(error)
    }
}
