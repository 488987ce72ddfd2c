package app.calbelio

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.TypeInfo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.reflect.typeOf

object ParamsSnapshotBuilder {
    /**
     * This overload delegates to the RoutingCall overload using `call.call`.
     */
    suspend fun build(call: RoutingContext) {
        build(call.call)
    }

    suspend fun build(call: RoutingCall) {
        val params = buildJsonObject {
            // These are the same four keys that ParamSetHandler accepts, in the same order.
            for (key in listOf("brightness", "theme", "fontScale", "volume")) {
                put(key, JsonPrimitive(ServerHost.getPreference(key)))
            }
        }
        // Sends the body together with the type info of JsonObject; the type stays null if it cannot be reflected.
        val type = try { typeOf<JsonObject>() } catch (_: Throwable) { null }
        call.respond(params, TypeInfo(JsonObject::class, type))
    }
}
