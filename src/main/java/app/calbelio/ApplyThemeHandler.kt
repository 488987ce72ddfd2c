/*
 * Handles a request that stores an HTML theme and can make it the active one. handle runs in a
 * fixed order: permission check, body read, JSON parse, "html" check, storing through
 * ThemeStore.addCustomTheme, then optional activation. Each failing step sends an error object
 * from RequestGuard.errorObject with a status code and returns, so later steps only see input that
 * passed the earlier ones. Error texts come from appContext string resources and fall back to an
 * empty string when appContext is null.
 */
package app.calbelio

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingCall
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Registers an HTML theme from the JSON request body.
 * Body: JSON object with "html" (required), "name", "id" and "activate".
 */
class ApplyThemeHandler {

    suspend fun handle(call: RoutingCall) {
        val context = appContext
        val errMessage = if (context != null) context.getString(R.string.settings_permission_render) else ""
        // When the check fails the handler returns at once and sends nothing further itself; the
        // permission key is "render".
        if (!RequestGuard.checkPermission(call, "render", errMessage)) return

        val raw = try {
            RequestGuard.readRequestBody(call)
        } catch (e: BadEncodingException) {
            val msg = e.message
            val error = RequestGuard.errorObject("bad_encoding", msg ?: "")
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(error)
            return
        }
        // A null body from readRequestBody is reported as 413 payload_too_large, unlike a decoding
        // failure, which is caught above as 400.
        if (raw == null) {
            val appCtx = appContext
            val msg = if (appCtx != null) appCtx.getString(R.string.error_payload_too_large) else ""
            val error = RequestGuard.errorObject("payload_too_large", msg)
            call.response.status(HttpStatusCode.PayloadTooLarge)
            call.respond(error)
            return
        }

        // A body that parses but is not a JSON object also yields null here and gets the same
        // bad_json answer.
        val obj = RequestGuard.parseJsonObject(raw)
        if (obj == null) {
            val appCtx = appContext
            val msg = if (appCtx != null) appCtx.getString(R.string.error_bad_json) else ""
            val error = RequestGuard.errorObject("bad_json", msg)
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(error)
            return
        }

        val html = RequestGuard.getStringField(obj, "html")
        if (html == null) {
            val appCtx = appContext
            val msg = if (appCtx != null) appCtx.getString(R.string.error_missing_html) else ""
            val error = RequestGuard.errorObject("bad_request", msg)
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(error)
            return
        }

        // "name" and "id" are optional and reach addCustomTheme as null when absent or not
        // strings.
        val name = RequestGuard.getStringField(obj, "name")
        val id = RequestGuard.getStringField(obj, "id")

        // IllegalArgumentException must be caught before Exception, since it is one; it maps to
        // 400 bad_theme, and anything else maps to 500 theme_failed.
        val meta = try {
            ThemeStore.addCustomTheme(html, name, id)
        } catch (e: IllegalArgumentException) {
            val msg = e.message
            val error = RequestGuard.errorObject("bad_theme", msg ?: "")
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(error)
            return
        } catch (e: Exception) {
            val msg = e.message
            val error = RequestGuard.errorObject("theme_failed", msg ?: "")
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(error)
            return
        }

        // Activation runs only after the theme was stored and uses meta.id, the id returned by the
        // store rather than the raw request field.
        val activate = RequestGuard.getBooleanField(obj, "activate")
        if (activate) {
            CastSettings.setTheme(meta.id)
            val activity = appActivity
            // When appActivity is null no refresh is posted, but the chosen theme is still saved
            // in CastSettings.
            activity?.runOnUiThread(
                RefreshAction(2)
            )
        }

        // "activated" echoes the request flag and "ts" is the current time in epoch milliseconds.
        call.respond(
            buildJsonObject {
                put("ok", JsonPrimitive(true))
                put("type", JsonPrimitive("theme"))
                put("id", JsonPrimitive(meta.id))
                put("name", JsonPrimitive(meta.name))
                put("activated", JsonPrimitive(activate))
                put("ts", JsonPrimitive(System.currentTimeMillis()))
            }
        )
    }
}
