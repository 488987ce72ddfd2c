/*
 * Answers a Ktor route with JSON about the media cache. The JSON holds the quota from
 * MediaCache.maxCacheBytes(), used as the summed size of indexed files, and a media array with the
 * id, name, type, size and ts of each file.
 */
package app.calbelio

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import org.json.JSONArray
import org.json.JSONObject

class MediaQuotaCollector {
suspend fun collect(context: RoutingContext) {
    val call = context.call
    val files = JSONArray()
    MediaCache.loadIndex().forEach { f ->
        files.put(JSONObject().put("id", f.id).put("name", f.name).put("type", f.type).put("size", f.size).put("ts", f.ts))
    }
    call.respondText(JSONObject()
        // 32 MiB
        .put("quota", MediaCache.maxCacheBytes())
        .put("used", MediaCache.loadIndex().sumOf { it.size })
        .put("media", files)
        .toString(), ContentType.Application.Json)
}
}
