/*
 * Answers a route with the JSON device info built by AppContext.buildDeviceInfo.
 */
package app.calbelio

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonElement

suspend fun RoutingContext.jsonBodyContinuation() {
    call.respond<JsonElement>(AppContext.buildDeviceInfo())
}
