package app.calbelio

import android.content.Context
import android.media.AudioManager
import android.webkit.WebView
import E1.C_2
import X1.p_2
import X1.q_2
import i2.a_2
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.typeOf

/** Changes a runtime parameter (brightness, theme, fontScale, volume). */
object ParamSetHandler {
    suspend fun handle(call: q_2) {
        handle(call.a)
    }

    /**
     * The checks run in order: permission, body, JSON, key, value. Each failure sends its error
     * and returns before any later check runs.
     */
    suspend fun handle(call: p_2) {
        if (!AppSettings.isPermissionGranted("param")) {
            fail(call, C_2.s, RequestGuard.errorObject(
                "permission_denied", ServerHost.appContext?.getString(R.string.err_param_denied) ?: ""))
            return
        }
        val rawBody: String? = try {
            RequestGuard.readRequestBody(call)
        } catch (e: AppException) {
            fail(call, C_2.q, RequestGuard.errorObject(
                "bad_encoding", e.message ?: ""))
            return
        }
        // A null body is reported as payload_too_large, not as bad_request.
        if (rawBody == null) {
            fail(call, C_2.A, RequestGuard.errorObject(
                "payload_too_large", ServerHost.appContext?.getString(R.string.err_payload_too_large) ?: ""))
            return
        }
        val parsed = RequestGuard.parseJsonObject(rawBody)
        if (parsed == null) {
            fail(call, C_2.q, RequestGuard.errorObject(
                "bad_json_object", ServerHost.appContext?.getString(R.string.err_bad_json_object) ?: ""))
            return
        }
        val key = RequestGuard.getStringField(parsed, "key")
        if (key == null) {
            fail(call, C_2.q, RequestGuard.errorObject(
                "bad_request", ServerHost.appContext?.getString(R.string.err_param_bad_request) ?: ""))
            return
        }
        val value = RequestGuard.getStringField(parsed, "value")
        if (value == null) {
            fail(call, C_2.q, RequestGuard.errorObject(
                "bad_request", ServerHost.appContext?.getString(R.string.err_param_bad_value) ?: ""))
            return
        }
        val ok = when (key) {
            "brightness" -> {
                val ctx = ServerHost.ctx
                // The raw string is stored before it is parsed, so a non-numeric value is saved as
                // well.
                ctx.getSharedPreferences("calbelio_params", Context.MODE_PRIVATE).edit().putString(key, value).apply()
                val activity = ServerHost.activity
                val num = value.toFloatOrNull()
                ServerHost.hostLabel = "brightness=" + value + " activity=" + (activity != null)
                // Without an activity nothing is applied, but the branch still returns true.
                activity?.runOnUiThread {
                    val attributes = activity.window.attributes
                    // Null or negative values become -1f, which the window treats as "no
                    // override". Values above 1 are passed through unchanged.
                    attributes.screenBrightness = if (num == null || num < 0) -1f else num
                    activity.window.attributes = attributes
                } ?: Unit
                true
            }
            "theme" -> {
                // Only built-in theme ids are accepted. False here leads to the unknown_theme
                // error below.
                val theme = ThemeStore.builtinThemes().any { it.id == value }
                if (theme) {
                    AppSettings.setTheme(value)
                    ServerHost.activity?.runOnUiThread {
                        val colorBg = ServerHost.bgColor()
                        ServerHost.mainView?.setBackgroundColor(colorBg)
                        ServerHost.pageWebView?.setBackgroundColor(colorBg)
                        ServerHost.chatWebView?.setBackgroundColor(colorBg)
                    } ?: Unit
                }
                theme
            }
            "fontScale" -> {
                val scale = value.toFloatOrNull()
                // The accepted range is 0.5 to 3.0 inclusive. For example, 1.25 becomes textZoom
                // 125.
                if (scale == null || scale < 0.5f || scale > 3.0f) false else {
                    val ctx = ServerHost.ctx
                    ctx.getSharedPreferences("calbelio_params", Context.MODE_PRIVATE).edit().putString(key, value).apply()
                    val webView = ServerHost.webView
                    if (webView != null) {
                        val zoom = (scale * 100).toInt()
                        val clamped = zoom.coerceIn(50, 300)
                        // The settings change is posted to the view's thread. It is skipped if the
                        // view is not a WebView.
                        webView.post { (webView as? WebView)?.settings?.textZoom = clamped }
                        ServerHost.hostLabel = "fontScale=" + scale + " textZoom=" + clamped
                    }
                    true
                }
            }
            "volume" -> {
                val frac = value.toFloatOrNull()
                if (frac == null) false else {
                    val clamped = frac.coerceIn(0f, 1f)
                    val ctx = ServerHost.ctx
                    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    // With a max of 15, 0.5 gives 7 because toInt truncates 7.5. The stored value
                    // is the original, unclamped string.
                    val idx = (clamped * max).toInt()
                    // Flags 0 means no volume UI and no sound.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, idx, 0)
                    ctx.getSharedPreferences("calbelio_params", Context.MODE_PRIVATE).edit().putString(key, value).apply()
                    true
                }
            }
            else -> {
                val params = listOf("brightness", "theme", "fontScale", "volume")
                fail(call, C_2.q, RequestGuard.errorObject(
                    "unknown_param", ServerHost.appContext?.getString(R.string.err_unknown_param, key,
                        params.joinToString("/")) ?: ""))
                return
            }
        }
        if (ok) {
            respond(call, RequestGuard.successResponse("param"))
        } else {
            // `ok` is false only for theme, fontScale or volume. A rejected fontScale or volume
            // value is also reported as unknown_param.
            if (key == "theme") {
                val ids = ThemeStore.builtinThemes()
                fail(call, C_2.q, RequestGuard.errorObject(
                    "unknown_theme", ServerHost.appContext?.getString(R.string.err_unknown_theme, value,
                        ids.joinToString("/") { it.id }) ?: ""))
            } else {
                val params = listOf("brightness", "theme", "fontScale", "volume")
                fail(call, C_2.q, RequestGuard.errorObject(
                    "unknown_param", ServerHost.appContext?.getString(R.string.err_unknown_param, key,
                        params.joinToString("/")) ?: ""))
            }
        }
    }

    private suspend fun fail(call: p_2, status: C_2, error: JsonObject) {
        // The status is set before the body is sent.
        call.b().f(status)
        respond(call, error)
    }

    // Sends the body together with the type info of JsonObject; the type stays null if it cannot be reflected.
    private suspend fun respond(call: p_2, body: JsonObject) {
        val type = try { typeOf<JsonObject>() } catch (_: Throwable) { null }
        call.f(body, a_2(JsonObject::class, type))
    }
}
