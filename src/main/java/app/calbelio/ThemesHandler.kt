/*
 * Answers with JSON holding the current theme setting under "current" and, under "themes", one
 * object per built-in theme with its id, name, kind and source, in registry order.
 */
package app.calbelio

import io.ktor.http.ContentType
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respondText
import org.json.JSONArray
import org.json.JSONObject

suspend fun handleThemes(context: RoutingContext) {
  val call = context.call
  val themesJson = JSONArray()
  for (theme in ThemeRegistry.builtinThemes()) {
    themesJson.put(
      JSONObject()
        .put("id", theme.id)
        .put("name", theme.name)
        .put("kind", theme.kind)
        .put("source", theme.source)
    )
  }
  val json = JSONObject()
    .put("current", CastSettings.getTheme())
    .put("themes", themesJson)
    .toString()
  call.respondText(json, ContentType.Application.Json)
}
