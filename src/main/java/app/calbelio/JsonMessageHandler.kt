/*
 * Takes a JSON message over HTTP and hands it to the app's WebView through the main handler. The
 * checks run in order: the "message" permission (403), body decoding (400), a null body meaning
 * too large (413), and JSON syntax (400). A valid message is posted as a WebTask when a WebView
 * exists; otherwise the call gets 409.
 */
package app.calbelio

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import kotlinx.serialization.json.Json

suspend fun ApplicationCall.handleJsonMessage() {
    if (!AppPrefs.isPermissionGranted("message")) {
        return respond(HttpStatusCode.Forbidden, RequestGuard.errorJson("permission_denied", AppContext.ctxOrNull()?.getString(R.string.err_no_permission_message) ?: ""))
    }
    val raw = try { RequestGuard.readRequestBody(this) } catch (e: AppException) {
        return respond(HttpStatusCode.BadRequest, RequestGuard.errorJson("bad_encoding", e.message ?: ""))
    }
    if (raw == null) return respond(HttpStatusCode.PayloadTooLarge, RequestGuard.errorJson("payload_too_large", AppContext.ctxOrNull()?.getString(R.string.err_payload_too_large) ?: ""))
    val ok = try { Json.parseToJsonElement(raw); true } catch (e: Exception) { false }
    if (!ok) return respond(HttpStatusCode.BadRequest, RequestGuard.errorJson("bad_json", AppContext.ctxOrNull()?.getString(R.string.err_bad_json) ?: ""))
    val handler = DebugState.mainHandler
    val element = try { Json.parseToJsonElement(raw) } catch (e: Exception) { null }
    if (element != null && AppContext.webView != null) {
        // The element is re-serialized, so the posted text is compact JSON rather than the raw
        // body's formatting.
        handler.post(WebTask(element.toString(), 2))
        // Success is sent as soon as the task is queued, before the WebView has handled it.
        return respond(RequestGuard.successResponse("message"))
    } else {
        return respond(HttpStatusCode.Conflict, RequestGuard.errorJson("no_display",
            AppContext.ctxOrNull()?.getString(R.string.err_needs_display) ?: ""))
    }
}
