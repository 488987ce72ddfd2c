package app.calbelio

import I2.a0
import org.json.JSONArray
import org.json.JSONObject

suspend fun handleThemes(call: X1.q_2) {
  val mediaStore = call.a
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
  // current holds whatever CastSettings.getTheme returns. It is not checked against the listed
  // themes.
  val json = JSONObject()
    .put("current", CastSettings.getTheme())
    .put("themes", themesJson)
    .toString()
  mediaStore.a0(json, E1.e_2.c)
}
