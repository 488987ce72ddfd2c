/*
 * Handles a request that sets one named runtime parameter from a JSON body with string fields
 * "key" and "value". The checks run in a fixed order: permission, body read, size, JSON parse,
 * key, then value. The first one that fails answers with a status and an error object and stops. A
 * when over the key then stores the value in the "calbelio_params" preferences and applies it to
 * the activity, WebView or music stream. An unknown key fails inside the when, while the other
 * branches yield a boolean that chooses between the success body and an error reply. All errors go
 * through fail, which sets the status before the body is written.
 */
package app.calbelio

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import io.ktor.http.HttpStatusCode
import io.ktor.util.reflect.TypeInfo
import android.content.Context
import android.media.AudioManager
import android.graphics.Color
import android.view.View
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.typeOf

/** Changes a runtime parameter (brightness, theme, fontScale, volume). */
object ParamSetHandler {
    /**
     * Lets the route use a RoutingContext by passing its call on to the main overload.
     */
    suspend fun handle(call: RoutingContext) {
        handle(call.call)
    }

    suspend fun handle(call: RoutingCall) {
        // Permission is checked before the body is read, so a denied request never reads its
        // payload.
        if (!AppSettings.isPermissionGranted("param")) {
            fail(call, HttpStatusCode.Forbidden, RequestGuard.errorObject(
                "permission_denied", ServerHost.appContext?.getString(R.string.err_param_denied) ?: ""))
            return
        }
        // An AppException here is answered as bad_encoding, while a null result below is answered
        // as payload_too_large.
        val rawBody: String? = try {
            RequestGuard.readRequestBody(call)
        } catch (e: AppException) {
            fail(call, HttpStatusCode.BadRequest, RequestGuard.errorObject(
                "bad_encoding", e.message ?: ""))
            return
        }
        if (rawBody == null) {
            fail(call, HttpStatusCode.PayloadTooLarge, RequestGuard.errorObject(
                "payload_too_large", ServerHost.appContext?.getString(R.string.err_payload_too_large) ?: ""))
            return
        }
        // Null means the text did not parse into a JSON object.
        val parsed = RequestGuard.parseJsonObject(rawBody)
        if (parsed == null) {
            fail(call, HttpStatusCode.BadRequest, RequestGuard.errorObject(
                "bad_json_object", ServerHost.appContext?.getString(R.string.err_bad_json_object) ?: ""))
            return
        }
        // Missing key and missing value both answer bad_request, but each uses its own message
        // string.
        val key = RequestGuard.getStringField(parsed, "key")
        if (key == null) {
            fail(call, HttpStatusCode.BadRequest, RequestGuard.errorObject(
                "bad_request", ServerHost.appContext?.getString(R.string.err_param_bad_request) ?: ""))
            return
        }
        val value = RequestGuard.getStringField(parsed, "value")
        if (value == null) {
            fail(call, HttpStatusCode.BadRequest, RequestGuard.errorObject(
                "bad_request", ServerHost.appContext?.getString(R.string.err_param_bad_value) ?: ""))
            return
        }
        val ok = when (key) {
            "brightness" -> {
                // The raw string is stored even when it is not a number.
                val ctx = ServerHost.ctx
                ctx.getSharedPreferences("calbelio_params", Context.MODE_PRIVATE).edit().putString(key, value).apply()
                val activity = ServerHost.activity
                val num = value.toFloatOrNull()
                // Records the value and whether an activity is present, for example
                // "brightness=0.5 activity=true".
                ServerHost.hostLabel = "brightness=" + value + " activity=" + (activity != null)
                // Without an activity nothing is applied, but the branch still returns true.
                // A non-numeric value removes the override; numbers are clamped to 0.01–1.
                activity?.runOnUiThread(TaskRunnable(activity, 0, num)) ?: Unit
                true
            }
            "theme" -> {
                // Only ids of built-in themes are accepted, and an unknown id is neither stored
                // nor applied.
                val theme = ThemeStore.builtinThemes().any { it.id == value }
                if (theme) {
                    AppSettings.setTheme(value)
                    // The theme is saved before this point, so it persists even when there is no
                    // activity to repaint.
                    ServerHost.activity?.runOnUiThread {
                        // "minimal-light" gets a white background, and every other built-in theme
                        // gets black.
                        val colorBg = if (value == "minimal-light") Color.WHITE else Color.BLACK
                        ServerHost.activity?.findViewById<View>(android.R.id.content)?.setBackgroundColor(colorBg)
                        ServerHost.webView?.setBackgroundColor(colorBg)
                        CleanupRunnable(2).run()
                    } ?: Unit
                }
                theme
            }
            "fontScale" -> {
                val scale = value.toFloatOrNull()
                // The bounds are inclusive, so 0.5 and 3.0 pass; anything else, or a non-number,
                // yields false and gets the error reply after the when.
                if (scale == null || scale < 0.5f || scale > 3.0f) false else {
                    val ctx = ServerHost.ctx
                    ctx.getSharedPreferences("calbelio_params", Context.MODE_PRIVATE).edit().putString(key, value).apply()
                    val webView = ServerHost.webView
                    if (webView != null) {
                        // For example, a scale of 1.25 becomes a text zoom of 125 percent.
                        val zoom = (scale * 100).toInt()
                        val clamped = zoom.coerceIn(50, 300)
                        webView.post(TextZoomTask(clamped, 0, webView))
                        // The preference is stored even without a WebView, but the zoom and the
                        // label are only set when one exists.
                        ServerHost.hostLabel = "fontScale=" + scale + " textZoom=" + clamped
                    }
                    true
                }
            }
            "volume" -> {
                val frac = value.toFloatOrNull()
                if (frac == null) false else {
                    // For example, with a stream maximum of 15, a value of 0.5 gives 7.5, which
                    // truncates to index 7, and a value of 2 clamps to 1 and gives 15.
                    val clamped = frac.coerceIn(0f, 1f)
                    val ctx = ServerHost.ctx
                    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    val idx = (clamped * max).toInt()
                    // Passing flags 0 changes the volume without showing the system volume UI.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, idx, 0)
                    // The unclamped input string is stored, so a request value of "2" is saved as
                    // "2".
                    ctx.getSharedPreferences("calbelio_params", Context.MODE_PRIVATE).edit().putString(key, value).apply()
                    true
                }
            }
            else -> {
                // Returns from handle itself, so an unknown key never reaches the ok check below.
                val params = listOf("brightness", "theme", "fontScale", "volume")
                fail(call, HttpStatusCode.BadRequest, RequestGuard.errorObject(
                    "unknown_param", ServerHost.appContext?.getString(R.string.err_unknown_param, key,
                        params.joinToString("/")) ?: ""))
                return
            }
        }
        if (ok) {
            respond(call, RequestGuard.successResponse("param"))
        } else {
            // For the theme key, false only means the id is not a built-in one, so the reply lists
            // the valid ids.
            if (key == "theme") {
                val ids = ThemeStore.builtinThemes()
                fail(call, HttpStatusCode.BadRequest, RequestGuard.errorObject(
                    "unknown_theme", ServerHost.appContext?.getString(R.string.err_unknown_theme, value,
                        ids.joinToString("/") { it.id }) ?: ""))
            } else {
                // A rejected fontScale or volume value is reported with the same unknown_param
                // code and message as an unknown key.
                val params = listOf("brightness", "theme", "fontScale", "volume")
                fail(call, HttpStatusCode.BadRequest, RequestGuard.errorObject(
                    "unknown_param", ServerHost.appContext?.getString(R.string.err_unknown_param, key,
                        params.joinToString("/")) ?: ""))
            }
        }
    }

    /**
     * Sets the status first, because respond writes the body with whatever status is set.
     */
    private suspend fun fail(call: RoutingCall, status: HttpStatusCode, error: JsonObject) {
        call.response.status(status)
        respond(call, error)
    }

    // Sends the body together with the type info of JsonObject; the type stays null if it cannot be reflected.
    private suspend fun respond(call: RoutingCall, body: JsonObject) {
        val type = try { typeOf<JsonObject>() } catch (_: Throwable) { null }
        call.respond(body, TypeInfo(JsonObject::class, type))
    }
}
