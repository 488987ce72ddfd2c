/*
 * Answers a route with the plain text body "ok".
 */
package app.calbelio

import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.okReplyContinuation() {
    call.respondText("ok")
}
