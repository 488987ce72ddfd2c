/*
 * Serves the stored history as a JSON array, one object per entry in stored order, with a missing
 * url written as JSON null.
 */
package app.calbelio

import io.ktor.http.ContentType
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respondText
import org.json.JSONArray
import org.json.JSONObject

suspend fun handleHistory(context: RoutingContext) {
  val call = context.call
  HistoryStore.load()
  // Copies the list under the store's lock, the same lock render writes take, so the loop never
  // sees it change.
  val all = synchronized(HistoryStore) {
    HistoryStore.entries.toList()
  }
  val array = JSONArray()
  for (entry in all) {
    array.put(
      JSONObject()
        .put("id", entry.id)
        .put("ts", entry.timestamp)
        .put("title", entry.title)
        .put("via", entry.via)
        .put("size", entry.size)
        .put("truncated", entry.truncated)
        .put("url", entry.url ?: JSONObject.NULL)
    )
  }
  call.respondText(array.toString(), ContentType.Application.Json)
}
