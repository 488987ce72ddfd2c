/*
 * Handles a password login: when auth mode is off or no password is set it reports public access,
 * otherwise it checks the stored lock time, reads and parses the JSON body and compares password
 * hashes. A match issues a random session token. A miss adds to a failure counter that can set a
 * lock. The failure counter, its window start and the lock time live in preferences, and tokens go
 * through AppContext.loadTokens and saveTokens. Both the token update and the counter update run
 * inside synchronized(AppContext).
 */
package app.calbelio

import android.content.Context
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.security.MessageDigest
import java.security.SecureRandom

suspend fun RoutingContext.authHandlerContinuation() {
    // Any mode other than "auth", or auth with no password stored, gets a success reply of type
    // "public" with no token, and the message falls back to an empty string without a context.
    if (CastSettings.getMode() != "auth" || !CastSettings.hasPassword()) {
        call.respond(
            buildJsonObject {
                put("ok", JsonPrimitive(true)); put("type", JsonPrimitive("public"))
                put(
                    "message",
                    JsonPrimitive(
                        AppContext.ctxOrNull()
                            ?.getString(R.string.auth_no_password_public_msg) ?: ""
                    )
                )
            })
        return
    }
    
    // Check brute-force lock.
    if (System.currentTimeMillis() < AppContext.ctx.getSharedPreferences("calbelio_auth", Context.MODE_PRIVATE).getLong("lockUntil", 0)) {
        // The lock time is read a second time, so the clock may have passed it by now: with
        // lockUntil 1000 and now 1001 this gives -1, which is clamped to 0 below.
        val remaining = AppContext.ctx.getSharedPreferences("calbelio_auth", Context.MODE_PRIVATE).getLong("lockUntil", 0) - System.currentTimeMillis()
        call.response.status(HttpStatusCode.TooManyRequests)
        call.respond(
            RequestGuard.rateLimitedResponse(
                AppContext.ctxOrNull()
                    ?.getString(R.string.auth_too_many_attempts_msg) ?: "",
                remaining.coerceAtLeast(0L)
            ))
        return
    }
    
    // Read the body; null means it is too large.
    val bodyStr = try {
        // An AppException from reading is answered as 400 "bad_encoding" with its message.
        RequestGuard.readRequestBody(call)
    } catch (e: AppException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            RequestGuard.errorObject(
                "bad_encoding",
                e.message ?: ""
            ))
        return
    }
    if (bodyStr == null) {
        call.response.status(HttpStatusCode.PayloadTooLarge)
        call.respond(
            RequestGuard.errorObject(
                "payload_too_large",
                AppContext.ctxOrNull()
                    ?.getString(R.string.request_body_too_large) ?: ""
            )
        )
        return
    }
    // The value is null either when the body does not parse as a JSON object or when
    // getStringField yields null for "password", and both cases get a 400.
    val pwd = when (val _el = RequestGuard.parseJsonObject(bodyStr)) { null -> null; else -> RequestGuard.getStringField(_el, "password") }
    if (pwd == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            RequestGuard.errorObject(
                "bad_request",
                AppContext.ctxOrNull()
                    ?.getString(R.string.auth_missing_password_msg) ?: ""
            ))
        return
    }
    // Constant-time compare of the stored hash with the hash of the given password (salted when a salt exists).
    val ok = if (pwd.isEmpty()) false else {
        val cachedSalt = CastSettings.sp.getString("pwd_salt", null)
        if (cachedSalt != null) {
            val cachedHash = CastSettings.sp.getString("pwd_hash", null)
            // The salted form hashes "salt:password", so salt "ab" and password "x" hash "ab:x",
            // and the hex strings are compared as UTF-8 bytes.
            cachedHash != null && MessageDigest.isEqual(
                cachedHash.toByteArray(Charsets.UTF_8),
                CastSettings.hashSha256("$cachedSalt:$pwd").toByteArray(Charsets.UTF_8)
            )
        } else {
            // Legacy fallback: unsalted hash comparison.
            val stored = CastSettings.sp.getString("pwd", null)
            if (stored != null && MessageDigest.isEqual(
                    stored.toByteArray(Charsets.UTF_8),
                    CastSettings.hashSha256(pwd).toByteArray(Charsets.UTF_8)
                )
            ) {
                // Store the password again in the current format.
                CastSettings.setPassword(pwd)
                true
            } else false
        }
    }
    if (ok) {
        // A success clears the failure counter and any lock.
        AppContext.authPrefs.edit().putInt("wrong", 0).putLong("lockUntil", 0L).apply()
        val now = System.currentTimeMillis()
        // Parallel logins take turns with the token map, so neither loses the other's new token.
        val (t, exp) = synchronized(AppContext) {
            val tokens = AppContext.loadTokens()
            val live = LinkedHashMap<String, Session>()
            // Expired sessions (exp not after now) are dropped before the size check, so they
            // never use up a slot.
            for ((t, s) in tokens) if (s.exp > now) live[t] = s
            val m = live.toMutableMap()
            // Keep at most 31 live tokens, dropping the oldest, so the new one makes 32.
            if (m.size >= 32) {
                // With 35 live tokens, excess is 35 - 31 = 4, so the four with the smallest iat go
                // and 31 remain.
                val excess = m.size - (32 - 1)
                val sorted = m.entries.sortedBy { it.value.iat }
                for (t in sorted.take(excess).map { it.key }) m.remove(t)
            }
            val b = ByteArray(16)
            SecureRandom().nextBytes(b)
            // The 16 random bytes become 32 lowercase hex characters, with each byte formatted as
            // two unsigned digits.
            val t = b.joinToString("") { "%02x".format(it) }
            // Tokens live 30 days.
            val exp = now + 2592000000L
            m[t] = Session(exp, now)
            AppContext.saveTokens(m)
            // Only the token and its expiry leave the lock, so the response is sent outside it.
            t to exp
        }
        DebugState.recordEvent("auth.granted", "{}")
        call.respond(
            buildJsonObject {
                put("ok", JsonPrimitive(true)); put("type", JsonPrimitive("token"))
                put("token", JsonPrimitive(t)); put("expiresAt", JsonPrimitive(exp))
                put("ts", JsonPrimitive(System.currentTimeMillis()))
            })
    } else {
        val now = System.currentTimeMillis()
        // Parallel failures are counted one at a time, so none of them is lost.
        val locked = synchronized(AppContext) {
            val edit = AppContext.authPrefs.edit()
            val windowStart = AppContext.authPrefs.getLong("wrongSince", 0L)
            var wrong = AppContext.authPrefs.getInt("wrong", 0)
            // Failed attempts are counted within a 10 minute window.
            if (now - windowStart > 600000L) { wrong = 0; edit.putLong("wrongSince", now) }
            val newWrong = wrong + 1
            var locked = false
            // Five failures lock login for one minute.
            if (newWrong >= 5) {
                // If four failures are already stored in the window, the fifth makes 5, resets the
                // counter to 0 and sets the lock for 60000 ms from now.
                edit.putInt("wrong", 0).putLong("lockUntil", now + 60000L)
                locked = true
            } else edit.putInt("wrong", newWrong)
            // SharedPreferences.apply updates the in-memory values at once, so the next caller
            // inside the lock sees this count.
            edit.apply()
            locked
        }
        DebugState.recordEvent("auth.denied", "{}")
        // A failure that sets the lock answers 429 with the remaining lock time, and any other
        // failure answers 401 "wrong_password".
        call.response.status(if (locked) HttpStatusCode.TooManyRequests else HttpStatusCode.Unauthorized)
        call.respond(
            if (locked) RequestGuard.rateLimitedResponse(
                AppContext.ctxOrNull()
                    ?.getString(R.string.auth_wrong_password_msg) ?: "",
                (AppContext.authPrefs.getLong("lockUntil", 0L) - System.currentTimeMillis()).coerceAtLeast(0L)
            )
            else RequestGuard.errorObject(
                "wrong_password",
                AppContext.ctxOrNull()
                    ?.getString(R.string.auth_wrong_password_msg) ?: ""
            ))
    }
}
