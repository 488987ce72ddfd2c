package app.calbelio

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing

/**
 * The server module (SetupCoroutine.java in source form): JSON content negotiation, the request
 * guard before every route, then the routing table.
 */
fun Application.configureRouting() {
    install(ContentNegotiation) { JsonBuilderAction(9).invoke(this) }
    intercept(ApplicationCallPipeline.Plugins) { SuspendTask(0).invoke(this) }
    routing { JsonBuilderAction(10).invoke(this) }
}
