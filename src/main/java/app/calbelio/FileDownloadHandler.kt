/*
 * Serves one cached media file by id, either whole or as a single byte range. The id must match
 * MediaCache's name pattern and appear in the loaded index, and the file must exist on disk, or
 * the call gets a 404. The handler then sets the content type, a download Content-Disposition and
 * Accept-Ranges. It sends either the full LocalFileContent or a 206 body streamed by
 * FileRangeWriter.
 */
package app.calbelio

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ChannelWriterContent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.http.content.LocalFileContent
import io.ktor.server.request.path
import io.ktor.server.response.respond
import java.net.URLDecoder
import java.net.URLEncoder

suspend fun ApplicationCall.handleFileDownload() {
    val id = parameters["id"] ?: ""
    // A missing id parameter becomes an empty string, so it goes through the same pattern check
    // and ends in the 404 branch.
    val entry = if (MediaCache.NAME_PATTERN.matches(id)) MediaCache.loadIndex().firstOrNull { it.id == id } else null
    if (entry == null) {
        return respond(HttpStatusCode.NotFound, RequestGuard.errorJson("not_found", AppContext.ctxOrNull()?.getString(R.string.err_not_found, id) ?: ""))
    }
    val file = MediaCache.fileFor(entry).takeIf { it.exists() }
        ?: run {
            return respond(HttpStatusCode.NotFound, RequestGuard.errorJson("gone", AppContext.ctxOrNull()?.getString(R.string.err_gone) ?: ""))
        }
    // If normalizing or parsing the stored type throws, the response falls back to
    // application/octet-stream.
    val ct = try { ContentType.parse(RequestGuard.normalizeMediaContentType(entry.type)) } catch (e: Exception) { ContentType.Application.OctetStream }
    response.headers.append("X-Content-Type-Options", "nosniff")
    val RANGE_RE = Regex("""bytes=(\d*)-(\d*)""")
    val name = entry.name.ifBlank { "media" }
    // Plain ASCII fallback for clients that ignore filename*
    val ascii = name.map { ch -> when (ch) { '\\', '"' -> '_'; in ' '..'~' -> ch; else -> '_' } }.joinToString("")
    // URLEncoder form-encodes spaces as '+', which filename* would not read as a space, hence the
    // swap to %20.
    val encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
    response.headers.append(HttpHeaders.ContentDisposition, "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded)
    val total = file.length()
    response.headers.append(HttpHeaders.AcceptRanges, "bytes")
    val rh = request.headers[HttpHeaders.Range]
    // Only the first match is used, so "bytes=0-9,20-29" is served as just 0-9.
    val m = rh?.let { RANGE_RE.find(it) }
    if (m == null) {
        respond(LocalFileContent(file, ct))
    } else {
        val firstPos = m.groups[1]?.value?.toLongOrNull(); val lastPos = m.groups[2]?.value?.toLongOrNull()
        // A suffix range ("bytes=-N") asks for the last N bytes
        val (s, eReq) = when { firstPos != null -> firstPos to (lastPos ?: (total - 1)); lastPos != null -> (total - lastPos).coerceAtLeast(0L) to (total - 1); else -> 0L to (total - 1) }
        // With total 1000, "bytes=900-5000" clamps to 900-999, and "bytes=-200" gives 800-999.
        val e = eReq.coerceAtMost(total - 1)
        // For an empty file, total is 0, so s=0 fails s >= total and every range gets a 416.
        if (s >= total || s > e) {
            response.headers.append(HttpHeaders.ContentRange, "bytes */" + total)
            respond(HttpStatusCode.RequestedRangeNotSatisfiable, RequestGuard.errorJson("bad_range", AppContext.ctxOrNull()?.getString(R.string.err_bad_range) ?: ""))
        } else {
            response.headers.append(HttpHeaders.ContentRange, "bytes " + s + "-" + e + "/" + total)
            // Both ends are inclusive, so 900-999 is 100 bytes.
            response.headers.append(HttpHeaders.ContentLength, (e - s + 1).toString())
            respond(ChannelWriterContent({ FileRangeWriter(file, s, e).writeTo(this) }, ct, HttpStatusCode.PartialContent))
        }
    }
}
