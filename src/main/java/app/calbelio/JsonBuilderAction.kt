/*
 * A single Function1 whose behaviour is fixed by kind at construction. invoke casts its argument
 * to the type that kind expects. It then either returns a derived value (a hex byte, a token
 * summary, an id, address data) or configures a JsonBuilder, ContentNegotiationConfig or Routing
 * in place and returns Unit. Passing the wrong argument type for a kind throws ClassCastException;
 * an unknown kind returns Unit.
 */
package app.calbelio

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingHandler
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class JsonBuilderAction(
    val kind: Int
) : Function1<Any?, Any?> {
    /**
     * Every branch returns directly, so the when never falls through to another kind.
     */
    override fun invoke(p0: Any?): Any? {
        when (kind) {
            0 -> {
                // Formats a byte as two lowercase hex digits; negatives wrap to unsigned, so 10
                // gives "0a" and -1 gives "ff". Kinds 7, 8 and 15 do the same.
                return "%02x".format(p0 as Byte)
            }

            1 -> {
                val e = (p0 as Map.Entry<*, *>)
                // The entry's value must be a TokenExpiry; for example, key "a" with exp 200 and
                // iat 100 gives "a:200:100".
                return "${e.key}:${(e.value as TokenExpiry).exp}:${(e.value as TokenExpiry).iat}"
            }

            2 -> {
                (p0 as JsonBuilder).encodeDefaults = true
                return Unit
            }

            3 -> {
                return (p0 as HistoryEntry).id
            }

            4 -> {
                // Collections.list copies the interface's address Enumeration into a list so it
                // can be returned as a Sequence.
                return Collections.list((p0 as NetworkInterface).inetAddresses).asSequence()
            }

            5 -> {
                return (p0 as InetAddress).let {
                    it is Inet4Address && !it.isLoopbackAddress
                }
            }

            6 -> {
                return (p0 as InetAddress).hostAddress
            }

            7 -> {
                return "%02x".format(p0 as Byte)
            }

            8 -> {
                return "%02x".format(p0 as Byte)
            }

            9 -> {
                (p0 as ContentNegotiationConfig).json(Json {
                    ignoreUnknownKeys = true
                    encodeDefaults = true
                })
                return Unit
            }

            // Registers every HTTP route on the given Routing. Paths shared across methods are
            // separate routes: /media has GET, POST and DELETE, /theme has POST and DELETE, and
            // /param has GET and POST.
            10 -> {
                (p0 as Routing).apply {
                    get(
                        "/health",
                        { okReplyContinuation() }
                    )
                    get(
                        "/info",
                        { jsonBodyContinuation() }
                    )
                    post(
                        "/auth",
                        { authHandlerContinuation() }
                    )
                    post(
                        "/render",
                        { handleRenderCommand(this) }
                    )
                    get(
                        "/history",
                        { handleHistory(this) }
                    )
                    get(
                        "/themes",
                        { handleThemes(this) }
                    )
                    post(
                        "/theme",
                        { ApplyThemeHandler().handle(call) }
                    )
                    // The handler is bound to a RoutingHandler value first and then passed to
                    // delete; /media below does the same.
                    val removeTheme: RoutingHandler = { RemoveThemeHandler().handle(call) }
                    delete("/theme", removeTheme)
                    post(
                        "/media",
                        { MediaUploadHandler().handle(call) }
                    )
                    get(
                        "/media",
                        { MediaQuotaCollector().collect(this) }
                    )
                    val removeMedia: RoutingHandler = { MediaRemoveHandler(this) }
                    delete("/media", removeMedia)
                    get(
                        "/media/{id}",
                        { call.handleFileDownload() }
                    )
                    post(
                        "/message",
                        { call.handleJsonMessage() }
                    )
                    get(
                        "/state",
                        { DebugStateDumper.dump(this) }
                    )
                    post(
                        "/param",
                        { ParamSetHandler.handle(this) }
                    )
                    get(
                        "/param",
                        { ParamsSnapshotBuilder.build(this) }
                    )
                    get(
                        "/events",
                        { EventsLongPoll.poll(this) }
                    )
                }
                return Unit
            }

            11 -> {
                (p0 as JsonBuilder).apply {
                    ignoreUnknownKeys = true
                    encodeDefaults = true
                }
                return Unit
            }

            12 -> {
                return (p0 as ThemeMeta).id
            }

            13 -> {
                val it = (p0 as String)
                return Unit
            }

            14 -> {
                (p0 as JsonBuilder).apply {
                    ignoreUnknownKeys = true
                    // isLenient additionally accepts relaxed JSON input, such as unquoted keys and
                    // string values.
                    isLenient = true
                }
                return Unit
            }

            15 -> {
                return "%02x".format(p0 as Byte)
            }

            else -> {
                // Unknown kinds do nothing.
                return Unit
            }
        }
    }
}
