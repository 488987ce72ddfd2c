package app.calbelio

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.net.SocketAddress
import java.net.URI
import java.util.UUID
import kotlin.reflect.typeOf

/**
 * Checks run in order: permission, body read, JSON parse, then the html/url/idle branch. Each
 * failure writes one error object and returns, so only one response is sent.
 */
suspend fun handleRenderCommand(call: X1.q_2) {
  val mediaStore = call.a
  if (!CastSettings.isPermissionGranted("render")) {
    mediaStore.b().f(E1.C_2.s)
    mediaStore.f(
      RequestGuard.errorObject("cast_disabled", RequestGuard.buildPermissionMessage()),
      i2.a_2(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
    )
    return
  }

  val body = try {
    RequestGuard.readRequestBody(mediaStore)
  } catch (e: BadEncodingException) {
    mediaStore.b()
      .f(E1.C_2.q)
    mediaStore.f(
      RequestGuard.errorObject("bad_encoding", e.message ?: ""),
      i2.a_2(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
    )
    return
  }
  // A null body is reported as payload_too_large. A decoding failure throws instead and is handled
  // above.
  if (body == null) {
    mediaStore.b()
      .f(E1.C_2.A)
    mediaStore.f(
      RequestGuard.errorObject(
        "payload_too_large",
        AppContext.appContext?.getString(2131624007) ?: ""
      ),
      i2.a_2(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
    )
    return
  }

  // Null means the body did not parse as a JSON object. No field is read before this check.
  val payload = RequestGuard.parseJsonObject(body)
  if (payload == null) {
    mediaStore.b()
      .f(E1.C_2.q)
    mediaStore.f(
      RequestGuard.errorObject(
        "bad_json",
        AppContext.appContext?.getString(2131623994) ?: ""
      ),
      i2.a_2(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
    )
    return
  }

  val html = RequestGuard.getStringField(payload, "html")
  val url = RequestGuard.getStringField(payload, "url")
  val remoteAddress = (mediaStore.c().m as N1.z_2).d as SocketAddress?
  val remoteHost = remoteAddress?.let { X3.a_2.M(it) } ?: "unknown"
  // Only keep the sender if it looks like an IPv4 or IPv6 address
  val source =
    remoteHost.trimStart('/').let { if (it.isEmpty() || !it.contains('.') && !it.contains(':')) null else it } ?: ""

  // html takes precedence when both fields are present. With neither, the display goes idle and no
  // history entry is added.
  when {
    html != null -> {
      val mainHandler = DebugState.renderHtml(
        html,
        RequestGuard.getBooleanField(payload, "wake")
      )
      HistoryStore.ensureLoaded()
      // Past 2,097,152 characters only the first 2,000 are stored, but size keeps the full length.
      // A 3,000,000-character page stores 2,000 characters with truncated set.
      val truncated = html.length > 2_097_152
      val historyId = "h_" + UUID.randomUUID().toString().take(8)
      val timestamp = System.currentTimeMillis()
      // titleRegex is tried first, then h1Regex. Tags are stripped and the result is cut to 40
      // characters, and a blank result falls back to a string resource.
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
      // Insert and trim share one lock, so entries stays newest first with at most 10 items.
      synchronized(HistoryStore) {
        HistoryStore.entries.addFirst(entry)
        while (HistoryStore.entries.size > 10) {
          HistoryStore.entries.removeLast()
        }
        HistoryStore.saveAsync()
      }
      // A true result answers with the plain success object. Otherwise the reply marks the render
      // as queued.
      if (mainHandler) {
        mediaStore.f(
          RequestGuard.successResponse("render"),
          i2.a_2(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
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
      mediaStore.b().f(E1.C_2.m)
      mediaStore.f(
        buildObject,
        i2.a_2(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
      )
    }

    url != null -> {
      // A malformed URL makes URI throw, and runCatching turns that into a null scheme. It is then
      // rejected as bad_url like any non-http(s) scheme.
      val scheme = runCatching { URI(url).scheme }.getOrNull()
      val isHttp = scheme != null && (scheme.equals("http", ignoreCase = true) || scheme.equals(
        "https",
        ignoreCase = true
      ))
      if (!isHttp) {
        mediaStore.b()
          .f(E1.C_2.q)
        mediaStore.f(
          RequestGuard.errorObject(
            "bad_url",
            AppContext.appContext?.getString(2131623995) ?: ""
          ),
          i2.a_2(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
        )
        return
      }
      // History is written only after renderUrl succeeds, while the html branch records its entry
      // whatever renderHtml returns.
      if (!DebugState.renderUrl(url, RequestGuard.getBooleanField(payload, "wake"))) {
        mediaStore.b()
          .f(E1.C_2.w)
        mediaStore.f(
          RequestGuard.errorObject(
            "no_display",
            AppContext.appContext?.getString(2131624006) ?: ""
          ),
          i2.a_2(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
        )
        return
      }
      HistoryStore.ensureLoaded()
      val historyUrl = "h_" + UUID.randomUUID().toString().take(8)
      val urlTimestamp = System.currentTimeMillis()
      val urlHost = url.substringAfter("://", url).trimEnd('/')
      val historyUrlTitle = urlHost.take(40).ifEmpty { AppContext.appContext?.getString(2131624027) ?: "" }
      // URL entries keep no html, so size is 0 and truncated is false.
      val urlEntry = HistoryEntry(historyUrl, urlTimestamp, historyUrlTitle, source, 0, false, null, url)
      synchronized(HistoryStore) {
        HistoryStore.entries.addFirst(urlEntry)
        while (HistoryStore.entries.size > 10) {
          HistoryStore.entries.removeLast()
        }
        HistoryStore.saveAsync()
      }
      mediaStore.f(
        RequestGuard.successResponse("render"),
        i2.a_2(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
      )
    }

    else -> {
      DebugState.showIdle()
      mediaStore.f(
        RequestGuard.successResponse("idle"),
        i2.a_2(JsonObject::class, runCatching { typeOf<JsonObject>() }.getOrNull())
      )
    }
  }
}
