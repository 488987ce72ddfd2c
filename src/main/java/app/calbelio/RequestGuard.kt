/*
 * Screens incoming Ktor calls before a route handles them, and supplies the small JSON helpers
 * those routes use. checkRequest runs its gates in a fixed order: host, Origin, CORS preflight,
 * Content-Type, then bearer token. The first gate that fails writes the response itself and
 * returns false, so the caller must stop when it gets false. checkAuth adds a per-feature
 * permission gate, while readRequestBody and parseJsonObject turn the body into a JsonObject that
 * getStringField and getBooleanField read. The only shared mutable state is the interface address
 * cache.
 */
package app.calbelio

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.PayloadTooLargeException
import io.ktor.server.request.contentType
import io.ktor.server.request.host
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** BadEncodingException is an older name of AppException. */
typealias BadEncodingException = AppException

object RequestGuard {
/**
 * 4 * 1024 * 1024 = 4,194,304 bytes, checked against the declared Content-Length in
 * readRequestBody.
 */
private const val MAX_JSON_BODY_SIZE = 4 * 1024 * 1024L

// Paths that need no bearer token
val openPaths = setOf("/health", "/info", "/auth")

// Methods whose body has to be JSON
val bodyRequiredMethods = setOf(HttpMethod.Post, HttpMethod.Put, HttpMethod.Patch, HttpMethod.Delete)

// Time of the last lookup and the addresses of the interfaces that were up then
@Volatile
var localAddressCache: Pair<Long, Set<String>> = Pair(0L, emptySet())

/**
 * A missing key, a non-primitive value or content that is not a boolean literal all read as false.
 */
fun JsonObject.getBooleanField(key: String): Boolean {
    return (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
}

/**
 * These wrappers all delegate to errorObject and build the same ok/code/message body.
 */
fun errorJson(code: String, message: String) = errorObject(code, message)
fun errorBody(code: String, message: String) = errorObject(code, message)
/**
 * Inside the object, the JsonObject.getStringField extension has the same JVM signature
 * (JsonObject, String), so the JvmName keeps the two from clashing.
 */
@JvmName("stringField") fun getStringField(obj: JsonObject, key: String) = obj.getStringField(key)
@JvmName("booleanField") fun getBooleanField(obj: JsonObject, key: String) = obj.getBooleanField(key)
suspend fun checkPermission(call: ApplicationCall, permission: String, purpose: String) = checkAuth(call, permission, purpose)

fun errorResponse(code: String, message: String): JsonObject {
    return errorObject(code, message)
}

/**
 * The wait is rounded up to whole seconds, so 1500 ms gives (1500 + 999) / 1000 = 2 and 1000 ms
 * gives 1.
 */
fun rateLimitedResponse(reason: String, remainingMs: Long): JsonObject {
    return JsonObject(mapOf(
        "ok" to JsonPrimitive(false),
        "code" to JsonPrimitive("locked"),
        "message" to JsonPrimitive(AppContext.appContext?.getString(R.string.webui_auth_locked, reason, ((remainingMs + 999) / 1000)) ?: ""),
        "retryAfterMs" to JsonPrimitive(remainingMs),
    ))
}

/**
 * Returns true only when every gate passes; on false a response has already been sent.
 */
suspend fun checkRequest(call: ApplicationCall): Boolean {
    val host = call.request.host()
    var hostAllowed = false
    if (!host.isBlank()) {
        // Brackets and an IPv6 zone suffix are dropped before comparing, so "[FE80::1%wlan0]"
        // becomes "fe80::1".
        val normalizedHost = host.removePrefix("[").removeSuffix("]").substringBefore('%').lowercase(Locale.ROOT)
        hostAllowed = normalizedHost == "localhost" || normalizedHost == "::1" || normalizedHost == "127.0.0.1"
        if (!hostAllowed) {
            var (cachedAt, addresses) = localAddressCache
            // Look the interface addresses up again when none are known or the last lookup is 10 s old
            if (addresses.isEmpty() || System.currentTimeMillis() - cachedAt >= 10_000L) {
                // The zone suffix is cut here too, so interface addresses match the normalized
                // host. A failed lookup yields an empty set, which forces a new lookup on the next
                // call.
                addresses = try {
                    Collections.list(NetworkInterface.getNetworkInterfaces())
                        .filter { it.isUp }
                        .flatMap { Collections.list(it.inetAddresses) }
                        .mapNotNull { it.hostAddress?.substringBefore('%') }
                        .filter { it.isNotEmpty() }
                        .toSet()
                } catch (e: Exception) {
                    emptySet()
                }
                // A single reference swap on the volatile field; two callers refreshing at once
                // just overwrite each other with equivalent data.
                localAddressCache = Pair(System.currentTimeMillis(), addresses)
            }
            hostAllowed = addresses.any { it.equals(normalizedHost, ignoreCase = true) }
        }
    }
    if (!hostAllowed) {
        call.respond(HttpStatusCode.Forbidden, errorObject("bad_host", AppContext.appContext?.getString(2131623992) ?: ""))
        return false
    }

    // Requests without an Origin header, such as non-browser clients, skip this gate.
    val origin = call.request.headers["Origin"]
    if (origin != null) {
        // The Host header keeps the port, as a browser's Origin does on a non-default port.
        val requestHost = call.request.headers["Host"] ?: call.request.host()
        if (!origin.equals("https://calbelio.local", ignoreCase = true) &&
            !origin.equals("http://calbelio.local", ignoreCase = true) &&
            !origin.equals("http://$requestHost", ignoreCase = true)
        ) {
            call.respond(HttpStatusCode.Forbidden, errorObject("cross_origin_denied", AppContext.appContext?.getString(2131623997) ?: ""))
            return false
        }
    }

    // CORS preflight
    if (call.request.httpMethod == HttpMethod.Options) {
        addCorsHeaders(call, origin)
        call.respond(HttpStatusCode.NoContent)
        return false
    }

    // A POST to /media carries a raw media body, so it is exempt from the JSON rule.
    val isMediaUpload = call.request.httpMethod == HttpMethod.Post && call.request.path() == "/media"
    // startsWith lets parameters through, so "application/json; charset=utf-8" passes.
    if (call.request.httpMethod in bodyRequiredMethods && !isMediaUpload &&
        !call.request.contentType().toString().startsWith("application/json", ignoreCase = true)
    ) {
        call.respond(HttpStatusCode.UnsupportedMediaType, errorObject("content_type_required", AppContext.appContext?.getString(2131623996) ?: ""))
        return false
    }

    val path = call.request.path()
    val isMediaDownload = path.startsWith("/media/") && call.request.httpMethod == HttpMethod.Get
    // A token is needed only in "auth" mode with a password set; open paths and GET media
    // downloads never need one.
    if (!isMediaDownload && path !in openPaths && AppPrefs.getMode() == "auth" && AppPrefs.hasPassword()) {
        // "Bearer abc" gives "abc". A missing or blank header gives null, which leads to an expiry
        // of 0 and a rejection.
        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
        // An unknown token also falls back to 0, so it is rejected the same way as an expired one.
        val expiresAt = token?.let { AppContext.loadTokens()[it] }?.exp ?: 0L
        if (expiresAt <= System.currentTimeMillis()) {
            call.respond(HttpStatusCode.Unauthorized, errorObject("unauthorized", AppContext.appContext?.getString(2131624011) ?: ""))
            return false
        }
    }
    if (isMediaDownload) {
        // Media downloads get a wildcard Allow-Origin, since a null origin maps to "*".
        addCorsHeaders(call, null)
    }
    return true
}

suspend fun checkAuth(call: ApplicationCall, permission: String, purpose: String): Boolean {
    if (AppPrefs.isPermissionGranted(permission)) {
        return true
    }
    // "render" gets the longer message that lists the audio, photo and location features; other
    // permissions name the permission and purpose.
    val message = if (permission == "render") buildPermissionMessage() else AppContext.appContext?.getString(R.string.webui_permission_denied, permission, purpose) ?: ""
    call.respond(HttpStatusCode.Forbidden, errorObject("permission_denied", message))
    return false
}

fun successResponse(type: String): JsonObject {
    return JsonObject(mapOf(
        "ok" to JsonPrimitive(true),
        "type" to JsonPrimitive(type),
        "ts" to JsonPrimitive(System.currentTimeMillis()),
    ))
}

/**
 * Malformed JSON and valid non-object JSON such as "[1]" both give null.
 */
fun parseJsonObject(raw: String): JsonObject? {
    return try {
        Json.Default.parseToJsonElement(raw) as? JsonObject
    } catch (e: Exception) {
        null
    }
}

// Returns null when the declared Content-Length is above the limit
suspend fun readRequestBody(call: ApplicationCall): String? {
    // A non-numeric Content-Length becomes null and is ignored, so the body is read without the
    // early size check.
    val contentLength = call.request.headers["Content-Length"]?.toLongOrNull()
    return try {
        if (contentLength != null && contentLength > MAX_JSON_BODY_SIZE) {
            null
        } else {
            call.receiveText()
        }
    } catch (e: PayloadTooLargeException) {
        // A body that is too large without announcing it is surfaced as an AppException with a
        // localized message.
        throw AppException(AppContext.appContext?.getString(R.string.webui_body_too_large_generic) ?: "")
    }
}

// Keeps audio, image and video types, everything else becomes a generic binary type
fun normalizeMediaContentType(contentType: String): String {
    // "Image/PNG; q=1" becomes "image/png", while "text/html" becomes "application/octet-stream".
    val mimeType = contentType.substringBefore(';').trim().lowercase(Locale.ROOT)
    return if (!mimeType.startsWith("audio/") && !mimeType.startsWith("image/") && !mimeType.startsWith("video/")) {
        "application/octet-stream"
    } else {
        mimeType
    }
}

fun JsonObject.getStringField(key: String): String? {
    val value = this[key] as? JsonPrimitive
    // Numbers, booleans and JSON null are not strings, so they give null instead of their text.
    return if (value != null && value.isString) value.contentOrNull else null
}

fun buildPermissionMessage(): String {
    val features = arrayOf(
        AppContext.getResourceString(R.string.perm_feature_audio),
        AppContext.getResourceString(R.string.perm_feature_photos),
        AppContext.getResourceString(R.string.perm_feature_location),
    )
    // The three feature names are spread as the format arguments of the detail string.
    return AppContext.appContext?.getString(R.string.webui_permission_required_detail, *features) ?: ""
}

fun addCorsHeaders(call: ApplicationCall, origin: String?) {
    call.response.header("Access-Control-Allow-Origin", origin ?: "*")
    call.response.header("Access-Control-Allow-Headers", "Authorization, Content-Type")
    call.response.header("Access-Control-Allow-Methods", "GET, POST, DELETE, OPTIONS")
}

/**
 * ok is always false here; successResponse is the counterpart, with ok true.
 */
fun errorObject(code: String, message: String): JsonObject {
    return JsonObject(mapOf(
        "ok" to JsonPrimitive(false),
        "code" to JsonPrimitive(code),
        "message" to JsonPrimitive(message),
    ))
}
}
