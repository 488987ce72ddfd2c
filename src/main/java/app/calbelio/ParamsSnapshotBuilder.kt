package app.calbelio

import X1.p_2
import X1.q_2
import i2.a_2
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.reflect.typeOf

object ParamsSnapshotBuilder {
    /**
     * This overload delegates to the p_2 overload using `call.a`.
     */
    suspend fun build(call: q_2) {
        build(call.a)
    }

    suspend fun build(call: p_2) {
        val params = buildJsonObject {
            // These are the same four keys that ParamSetHandler accepts, in the same order.
            for (key in listOf("brightness", "theme", "fontScale", "volume")) {
                put(key, JsonPrimitive(ServerHost.getPreference(key)))
            }
        }
        // Sends the body together with the type info of JsonObject; the type stays null if it cannot be reflected.
        val type = try { typeOf<JsonObject>() } catch (_: Throwable) { null }
        call.f(params, a_2(JsonObject::class, type))
    }
}
