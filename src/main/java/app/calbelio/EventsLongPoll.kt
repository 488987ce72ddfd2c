package app.calbelio

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** GET /events?after=N: the queued events after seq N, waiting up to [WAIT_MS] for one. */
object EventsLongPoll {
    const val WAIT_MS = 25_000L

    suspend fun poll(context: RoutingContext) {
        val call = context.call
        val after = call.request.queryParameters["after"]?.toLongOrNull() ?: 0L
        DebugState.loadSeq()
        val events = withContext(Dispatchers.IO) {
            val deadline = System.currentTimeMillis() + WAIT_MS
            // recordEvent queues before it signals under signalLock, so checking under the lock
            // misses no event.
            DebugState.signalLock.withLock {
                var found = DebugState.eventsAfter(after)
                while (found.isEmpty()) {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) break
                    DebugState.signalCondition.await(left, TimeUnit.MILLISECONDS)
                    found = DebugState.eventsAfter(after)
                }
                found
            }
        }
        call.respond(buildJsonObject {
            put("ok", true)
            put("events", buildJsonArray {
                for (e in events) add(buildJsonObject {
                    put("seq", e.seq)
                    put("at", e.at)
                    put("kind", e.kind)
                    put("data", runCatching { Json.parseToJsonElement(e.data) }.getOrDefault(JsonPrimitive(e.data)))
                })
            })
            put("lastSeq", DebugState.eventSeq.get())
        })
    }
}
