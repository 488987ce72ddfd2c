/*
 * Receives one raw media upload and stores it in MediaCache. Checks run in a fixed order, each
 * answering with a RequestGuard error body and stopping on failure: permission, the Content-Length
 * header, a positive length, the cache size limit, then free space. Only then is the body streamed
 * into a temporary file in the cache directory and its real byte count compared with the limit and
 * the declared length. A passing file goes to MediaCache.storeFile, a "media.add" debug event is
 * recorded, and the reply is JSON with the entry's id, size and its /media/ URL.
 */
package app.calbelio

import android.content.Context
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.copyTo
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.io.File
import java.io.FileOutputStream

class MediaUploadHandler {
    suspend fun handle(call: ApplicationCall) {
        if (!RequestGuard.checkPermission(call, "render", text(R.string.network_status_default))) return
        val headers = call.request.headers
        val contentLength = headers["Content-Length"]
        if (contentLength == null) {
            call.respond(HttpStatusCode.LengthRequired,
                RequestGuard.errorBody("length_required", text(R.string.body_field_missing)))
            return
        }
        // A header that is present but not a number, such as "abc", gets the same 411 answer as a
        // missing one.
        val length = contentLength.toLongOrNull() ?: run {
            call.respond(HttpStatusCode.LengthRequired,
                RequestGuard.errorBody("length_required", text(R.string.body_field_missing)))
            return
        }
        if (length <= 0L) {
            call.respond(HttpStatusCode.BadRequest, RequestGuard.errorBody("bad_request", text(R.string.empty_body)))
            return
        }
        val maxBytes = MediaCache.maxCacheBytes()
        if (length > maxBytes) {
            // Integer division truncates, so a 52,428,800-byte limit shows as 50, and a limit
            // under 1,048,576 bytes shows as 0.
            val maxMb = maxBytes / 1024 / 1024
            call.respond(HttpStatusCode.PayloadTooLarge, RequestGuard.errorBody("payload_too_large",
                appContextOrNull()?.getString(R.string.schedule_id_invalid, maxMb) ?: ""))
            return
        }
        // This space check trusts the declared length, because no body bytes have been read yet.
        if (!MediaCache.hasSpaceFor(length)) {
            call.respond(HttpStatusCode.InsufficientStorage,
                RequestGuard.errorBody("no_space", text(R.string.back_to_system_auto)))
            return
        }
        val name = call.request.queryParameters["name"] ?: "media.mp3"
        val contentType = call.request.contentType().withoutParameters().toString()
        // The nanoTime suffix gives each upload its own temporary file name in the cache
        // directory.
        val tempFile = File(AppContext.ctx.cacheDir, "media_up_${System.nanoTime()}")
        try {
            val out = FileOutputStream(tempFile)
            // use closes the stream even when the copy throws, and copyTo returns the number of
            // bytes it wrote.
            val copied = out.use { it: FileOutputStream -> call.receive<ByteReadChannel>().copyTo(it) }
            // The header is only a claim, so the bytes actually received are checked against the
            // limit again.
            if (copied > maxBytes) {
                tempFile.delete()
                call.respond(HttpStatusCode.PayloadTooLarge,
                    RequestGuard.errorBody("payload_too_large", text(R.string.payload_too_large)))
                return
            }
            // Any mismatch is rejected, so with a header of 1000 and 900 bytes received, nothing
            // reaches the cache.
            if (copied != length) {
                tempFile.delete()
                call.respond(HttpStatusCode.BadRequest,
                    RequestGuard.errorBody("incomplete", text(R.string.body_read_error)))
                return
            }
            // Exceptions thrown from here or from the copy fall to the catch blocks below, which
            // delete the temporary file.
            val entry = MediaCache.storeFile(name, contentType, tempFile)
            DebugState.recordEvent("media.add", buildJsonObject {
                put("id", JsonPrimitive(entry.id))
                put("name", JsonPrimitive(entry.name))
                put("size", JsonPrimitive(entry.size))
            }.toString())
            call.respond(buildJsonObject {
                put("ok", JsonPrimitive(true))
                put("type", JsonPrimitive("media"))
                put("id", JsonPrimitive(entry.id))
                put("url", JsonPrimitive("/media/${entry.id}"))
                put("size", JsonPrimitive(entry.size))
                put("ts", JsonPrimitive(System.currentTimeMillis()))
            })
        } catch (e: IllegalArgumentException) {
            tempFile.delete()
            call.respond(HttpStatusCode.BadRequest,
                RequestGuard.errorBody("bad_media", e.message ?: text(R.string.invalid_json)))
        } catch (e: IllegalStateException) {
            tempFile.delete()
            call.respond(HttpStatusCode.InsufficientStorage,
                RequestGuard.errorBody("no_space", e.message ?: text(R.string.schedule_member_limit)))
        } catch (e: Exception) {
            // This catch comes last, so the argument and state exceptions above keep their own 400
            // and 507 answers.
            tempFile.delete()
            call.respond(HttpStatusCode.InternalServerError,
                RequestGuard.errorBody("media_failed", e.message ?: text(R.string.topbar_notification_off)))
        }
    }

    // The app context if it has been set already, else null.
    private fun appContextOrNull(): Context? =
        try {
            AppContext.ctx
        } catch (e: UninitializedPropertyAccessException) {
            null
        }

    /**
     * Falls back to an empty string, so error replies can still be sent before AppContext is set.
     */
    private fun text(id: Int): String = appContextOrNull()?.getString(id) ?: ""
}
