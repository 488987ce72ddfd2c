/*
 * Handles a render command: it checks the render permission, reads and parses the JSON body, then
 * shows supplied HTML, opens an http or https URL, or returns the display to idle, answering with
 * a JSON object each time. Each rejection sets a status and an error code and returns before
 * touching the display or history. HTML and URL renders both push an entry onto the shared history
 * store under its lock, keep the newest ten and save in the background, so the history endpoint
 * reads the same list.
 */
package app.calbelio

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.http.HttpStatusCode
import io.ktor.util.reflect.TypeInfo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.net.URI
import java.util.UUID
import kotlin.reflect.typeOf

suspend fun handleRenderCommand(context: RoutingContext) {
  val call = context.call
  // Checked before the body is read, so a refused call never consumes its payload.
  if (!CastSettings.isPermissionGranted("render")) {
    call.response.status(HttpStatusCode.Forbidden)
    call.respond(
      RequestGuard.errorObject("cast_disabled", RequestGuard.buildPermissionMessage()),
      TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
    )
    return
  }

  // Three outcomes: a body, null when too large (413), or an encoding exception (400).
  val body = try {
    RequestGuard.readRequestBody(call)
  } catch (e: BadEncodingException) {
    call.response
      .status(HttpStatusCode.BadRequest)
    call.respond(
      RequestGuard.errorObject("bad_encoding", e.message ?: ""),
      TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
    )
    return
  }
  if (body == null) {
    call.response
      .status(HttpStatusCode.PayloadTooLarge)
    call.respond(
      RequestGuard.errorObject(
        "payload_too_large",
        AppContext.appContext?.getString(2131624007) ?: ""
      ),
      TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
    )
    return
  }

  val payload = RequestGuard.parseJsonObject(body)
  if (payload == null) {
    call.response
      .status(HttpStatusCode.BadRequest)
    call.respond(
      RequestGuard.errorObject(
        "bad_json",
        AppContext.appContext?.getString(2131623994) ?: ""
      ),
      TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
    )
    return
  }

  // Both fields are read up front, but the when below tries html first, so a payload with both is
  // rendered as HTML and the url is ignored.
  val html = RequestGuard.getStringField(payload, "html")
  val url = RequestGuard.getStringField(payload, "url")
  val remoteAddress = call.request.local.remoteAddress
  val remoteHost = remoteAddress.ifEmpty { "unknown" }
  // Only keep the sender if it looks like an IPv4 or IPv6 address
  val source =
    remoteHost.trimStart('/').let { if (it.isEmpty() || !it.contains('.') && !it.contains(':')) null else it } ?: ""

  when {
    html != null -> {
      val shown = DebugState.loadHtml(
        html,
        RequestGuard.getBooleanField(payload, "wake")
      )
      HistoryStore.load()
      // 2,097,152 is 2 × 1024 × 1024 characters; above it only the first 2,000 characters are
      // stored in history.
      val truncated = html.length > 2_097_152
      val historyId = "h_" + UUID.randomUUID().toString().take(8)
      val timestamp = System.currentTimeMillis()
      // The title tag wins over the first h1; inner tags are stripped, the text is trimmed and cut
      // to 40 characters, and an empty result falls back to a string resource.
      val historyTitle = HistoryStore.titleRegex.find(html)?.groupValues?.get(1)
        ?: HistoryStore.h1Regex.find(html)?.groupValues?.get(1)
      val cleanedTitle = historyTitle?.replace(HistoryStore.tagRegex, "")?.trim()
      val resolvedTitle =
        if (cleanedTitle.isNullOrEmpty()) AppContext.appContext?.getString(2131624027) ?: "" else cleanedTitle.take(
          40
        )
      val entry = HistoryEntry(
        historyId,
        timestamp,
        resolvedTitle,
        source,
        html.length,
        truncated,
        if (truncated) html.take(2_000) else html,
        null as String?
      )
      // Adding and trimming under one lock keeps at most ten entries, newest first, and starts the
      // save from that same state.
      synchronized(HistoryStore) {
        HistoryStore.entries.addFirst(entry)
        while (HistoryStore.entries.size > 10) {
          HistoryStore.entries.removeLast()
        }
        HistoryStore.saveAsync()
      }
      // Shown gets a normal success; otherwise the reply is 202 with queued set, since the HTML
      // was accepted but not yet displayed.
      if (shown) {
        call.respond(
          RequestGuard.successResponse("render"),
          TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
        )
        return
      }
      val buildObject = buildJsonObject {
        put("ok", JsonPrimitive(true))
        put("type", JsonPrimitive("render"))
        put("queued", JsonPrimitive(true))
        put("message", JsonPrimitive(AppContext.appContext?.getString(2131624119) ?: ""))
        put("ts", JsonPrimitive(System.currentTimeMillis()))
      }
      call.response.status(HttpStatusCode.Accepted)
      call.respond(
        buildObject,
        TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
      )
    }

    url != null -> {
      // An unparsable URL gives a null scheme, so it is rejected as bad_url like any non-http
      // scheme.
      val scheme = runCatching { URI(url).scheme }.getOrNull()
      val isHttp = scheme != null && (scheme.equals("http", ignoreCase = true) || scheme.equals(
        "https",
        ignoreCase = true
      ))
      if (!isHttp) {
        call.response
          .status(HttpStatusCode.BadRequest)
        call.respond(
          RequestGuard.errorObject(
            "bad_url",
            AppContext.appContext?.getString(2131623995) ?: ""
          ),
          TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
        )
        return
      }
      // History is written only after loadUrl succeeds, while the html branch records its entry
      // whatever loadHtml returns.
      if (!DebugState.loadUrl(url, RequestGuard.getBooleanField(payload, "wake"))) {
        call.response
          .status(HttpStatusCode.Conflict)
        call.respond(
          RequestGuard.errorObject(
            "no_display",
            AppContext.appContext?.getString(2131624006) ?: ""
          ),
          TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
        )
        return
      }
      HistoryStore.load()
      val urlHistoryId = "h_" + UUID.randomUUID().toString().take(8)
      val urlTimestamp = System.currentTimeMillis()
      val urlHost = url.substringAfter("://", url).trimEnd('/')
      val historyUrlTitle = urlHost.take(40).ifEmpty { AppContext.appContext?.getString(2131624027) ?: "" }
      // URL entries record size 0, not truncated and no HTML, only the url.
      val urlEntry = HistoryEntry(urlHistoryId, urlTimestamp, historyUrlTitle, source, 0, false, null, url)
      synchronized(HistoryStore) {
        HistoryStore.entries.addFirst(urlEntry)
        while (HistoryStore.entries.size > 10) {
          HistoryStore.entries.removeLast()
        }
        HistoryStore.saveAsync()
      }
      call.respond(
        RequestGuard.successResponse("render"),
        TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
      )
    }

    else -> {
      // A payload with neither html nor url clears the display to idle.
      DebugState.showIdle()
      call.respond(
        RequestGuard.successResponse("idle"),
        TypeInfo(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
      )
    }
  }
}
