/*
 * AppContext keeps process-wide state: the application context, the current activity and web view,
 * the embedded Ktor server and its port, a cache of token records, and the NSD registration state.
 * Token records are read from the "calbelio_auth" preferences once and then served from memory,
 * and saveTokens replaces the cache and writes it back. registerNsdService reads port when it is
 * called, so calling it after startServer advertises the port that was actually bound.
 * buildDeviceInfo collects display, input, network, battery and WebView details into one JSON
 * object, using a default wherever a system call throws. Most members read appContext, so it must
 * be assigned before they are used.
 */
package app.calbelio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Insets
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView

import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer

import com.calbelio.app.CalbeLioService

import kotlin.math.hypot
import kotlin.math.roundToInt

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The same record as Session; TokenExpiry is its older name. */
typealias TokenExpiry = Session
/** ServerHost and Util are older names of AppContext. */
typealias ServerHost = AppContext
typealias Util = AppContext

/** The application context where it is set, else null. */
val appContext: Context? get() = AppContext.ctxOrNull()
/**
 * Reads the volatile activity field each time, so it is null until something assigns that field.
 */
val appActivity: Activity? get() = AppContext.activity

/// Состояние приложения.
object AppContext {
    /**
     * Reading this before assignment throws. ctxOrNull and getResourceString check isInitialized
     * first, but requireContext, getAuthPrefs and getParamsPrefs read it directly.
     */
    lateinit var appContext: Context
    /**
     * This is another name for the same backing field: reads and writes go to appContext.
     */
    var ctx: Context
        get() = appContext
        set(value) { appContext = value }
    fun ctxOrNull(): Context? = if (::appContext.isInitialized) appContext else null

    /**
     * The activity and webView fields are volatile so that a value assigned on one thread is seen
     * by the server and NSD threads. Nothing in this object assigns them.
     */
    @Volatile @JvmField var activity: Activity? = null
    @Volatile @JvmField var webView: WebView? = null
    /**
     * Reported unchanged as app.foreground in buildDeviceInfo.
     */
    @Volatile internal var foreground: Boolean = false
    /**
     * A null value means the records have not been loaded yet. loadTokens fills it from
     * preferences, and saveTokens replaces it with the caller's own map instance.
     */
    @Volatile internal var tokens: MutableMap<String, TokenExpiry>? = null
    /**
     * Non-null after a successful start. startServer returns true at once while it is set.
     */
    @Volatile internal var server: EmbeddedServer<*, *>? = null
    /**
     * Starts at the first candidate port. startServer overwrites it with the port that was bound,
     * and it is advertised over NSD and reported as app.port.
     */
    @Volatile internal var port: Int = 43210
    @Volatile internal var hostLabel: String = ""
    internal var nsdManager: NsdManager? = null
    internal var registrationListener: NsdRegistrationListener? = null
    /**
     * registerNsdService returns immediately while this is true.
     */
    internal var serviceRegistered: Boolean = false
    @Volatile internal var sessionHolder: (() -> Unit)? = null
    /**
     * Cached WebView block for the device info. It is only stored when a major version above 0 was
     * found, so a failed detection is tried again on the next call.
     */
    @Volatile internal var webViewInfo: JsonObject? = null
    /**
     * Holds "SimpleName: message" of the last startServer failure, and is reset to null when a
     * start succeeds.
     */
    @Volatile internal var startError: String? = null

    /**
     * A separate preferences file from the auth store used for tokens.
     */
    private fun getParamsPrefs(): SharedPreferences =
        appContext.getSharedPreferences("calbelio_params", Context.MODE_PRIVATE)

    /**
     * Theme comes from CastSettings rather than these prefs. Unknown keys read from
     * "calbelio_params" with "" as the default.
     */
    internal fun getPreference(key: String): String = when (key) {
        "theme" -> CastSettings.getTheme()
        "volume" -> getParamsPrefs().getString("volume", "") ?: ""
        "brightness" -> getParamsPrefs().getString("brightness", "auto") ?: "auto"
        "fontScale" -> getParamsPrefs().getString("fontScale", "1.0") ?: "1.0"
        else -> getParamsPrefs().getString(key, "") ?: ""
    }

    /**
     * Returns "" instead of throwing when the context has not been set.
     */
    internal fun getResourceString(id: Int): String =
        if (::appContext.isInitialized) appContext.getString(id) else ""

    // Формат записи: ключ:expiry[:issued]; без issued берётся expiry минус 30 дней.
    internal fun loadTokens(): LinkedHashMap<String, TokenExpiry> {
        // The map is always handed out as a copy, so callers can change the result without touching
        // the cache. saveTokens replaces the cache as a whole.
        tokens?.let { return LinkedHashMap(it) }
        // An empty stored string splits into one empty entry. That entry has no second part and is
        // dropped, so missing preferences give an empty map.
        val raw = getAuthPrefs().getString("tokens", "").orEmpty()
        val map = LinkedHashMap(raw.split(";").mapNotNull { entry ->
            val parts = entry.split(":")
            val expiry = parts.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
            val issued = parts.getOrNull(2)?.toLongOrNull() ?: (expiry - 30L * 24 * 3600 * 1000)
            parts[0] to TokenExpiry(expiry, issued)
        }.toMap())
        // The parsed map becomes the cache, and the caller receives a separate copy of it.
        tokens = map
        return LinkedHashMap(map)
    }

    internal fun saveTokens(newTokens: MutableMap<String, TokenExpiry>) {
        // The caller's map becomes the cache as is, not copied. Later changes to it show up in
        // loadTokens results but reach preferences only when saved again.
        tokens = newTokens
        // Each entry is written as key:exp:iat joined by ';'. Because issued is always written,
        // loadTokens reads it back instead of deriving it. apply() writes asynchronously while the
        // cache changes at once.
        getAuthPrefs().edit()
            .putString("tokens", newTokens.entries.joinToString(";") { "${it.key}:${it.value.exp}:${it.value.iat}" })
            .apply()
    }

    @JvmStatic fun registerNsdService(context: Context) {
        if (serviceRegistered) return
        val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        nsdManager = nsd
        val info = NsdServiceInfo().apply {
            val rawName = CastSettings.getDeviceName()
            // A blank device name is advertised as "CalbeLio".
            serviceName = if (rawName.isBlank()) "CalbeLio" else rawName
            serviceType = "_calbelio._tcp"
            // The name is qualified because inside apply an unqualified port refers to the
            // NsdServiceInfo property being set.
            port = AppContext.port
            // TXT attributes are only added on Android 13 and newer. Older devices advertise only
            // the name, type and port.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setAttribute("deviceId", CastSettings.getOrCreateDeviceId())
                setAttribute("class", deviceClass())
                setAttribute("touch", if (hasTouchscreen()) "1" else "0")
                setAttribute("mode", CastSettings.getMode())
                setAttribute("accepting", if (CastSettings.isRenderAllowed()) "1" else "0")
                // Granted permissions are joined with commas, and an empty list gives an empty
                // value.
                setAttribute("open", CastSettings.getGrantedPermissions().joinToString(","))
            }
        }
        // Registration is asynchronous and its outcome goes to this listener, which is kept in
        // registrationListener along with nsdManager.
        val listener = NsdRegistrationListener()
        registrationListener = listener
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    /**
     * The checks run in order. TV ui mode or the leanback feature wins over watch mode, which wins
     * over width. A device whose smallest width is 600 dp is a "tablet", and one at 599 dp is a
     * "phone".
     */
    internal fun deviceClass(): String {
        val config = requireContext().resources.configuration
        return when {
            config.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> "tv"
            hasSystemFeature2("android.software.leanback") -> "tv"
            config.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_WATCH -> "wearable"
            config.smallestScreenWidthDp >= 600 -> "tablet"
            else -> "phone"
        }
    }

    internal fun buildDeviceInfo(): JsonObject {
        // getRealMetrics measures the full display, including system bars.
        val wm = requireContext().getSystemService(WindowManager::class.java)!!

        @Suppress("DEPRECATION")
        val metrics = DisplayMetrics().also { wm.defaultDisplay.getRealMetrics(it) }
        val config = requireContext().resources.configuration
        val orientation = if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
        val cls = deviceClass()
        val touch = hasTouchscreen()
        // Leanback or a gamepad counts as remote input. In interactionModel, touch is checked
        // first, so a touch device with a gamepad reports "touch".
        val remote = hasSystemFeature2("android.software.leanback") || hasSystemFeature2("android.hardware.gamepad")
        val interactionModel = when {
            touch -> "touch"
            remote -> "remote"
            else -> "auto"
        }

        // density <= 0 (или NaN) → берётся 1.0.
        val density: Double? = metrics.density.takeIf { it > 0f }?.toDouble()
        val effectiveDensity = density ?: 1.0
        // Example: 1080×2400 px at density 2.75 gives about 392.7×872.7 dp, which the screen block
        // truncates to 392 and 872.
        val dpWidth = metrics.widthPixels / effectiveDensity
        val dpHeight = metrics.heightPixels / effectiveDensity
        // For the same screen at 440 dpi, hypot(1080, 2400) ≈ 2631.8, and dividing by 440 gives
        // about 5.98 inches.
        val diagonalInches = hypot(metrics.widthPixels.toDouble(), metrics.heightPixels.toDouble()) / metrics.densityDpi

        val deviceId = CastSettings.getOrCreateDeviceId()
        val name = CastSettings.getDeviceName()
        val acceptsAuth = CastSettings.getMode() == "auth" && CastSettings.hasPassword()
        val accepting = CastSettings.isRenderAllowed()

        // An ACCELEROMETER_ROTATION of 0 means auto-rotate is off, which is reported as locked. A
        // missing setting defaults to 0, so it also reads as locked, while an exception reports it
        // as unlocked.
        val autoOrientLocked = try {
            @Suppress("DEPRECATION")
            Settings.System.getInt(requireContext().contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 0
        } catch (e: Exception) {
            false
        }
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        val batteryInfo = try {
            @Suppress("DEPRECATION")
            requireContext().registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } catch (e: Exception) {
            null
        }
        // EXTRA_LEVEL is reported as is, and its default of -1 becomes JSON null.
        val batteryPercent = batteryInfo?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            ?.takeIf { it >= 0 }
        // Состояние активной сети (ConnectivityManager); при ошибке — только state=unknown.
        val internetState: JsonObject = try {
            val cm = requireContext().getSystemService(ConnectivityManager::class.java)!!
            val net = cm.activeNetwork
            val caps = if (net != null) cm.getNetworkCapabilities(net) else null
            val validated = caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // Transports are checked as Wi-Fi, then Ethernet, then cellular, so a network with
            // several transports reports the first match.
            val transport = when {
                caps == null -> ""
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
            // A network with no capabilities is offline, a validated one is online, and a
            // connected but unvalidated one is unknown.
            val state = when {
                caps == null -> "offline"
                validated -> "online"
                else -> "unknown"
            }
            buildJsonObject {
                put("state", state)
                put("validated", validated)
                put("transport", transport)
            }
        } catch (e: Exception) {
            buildJsonObject { put("state", "unknown") }
        }

        return buildJsonObject {
            put("deviceId", deviceId)
            put("name", name)
            put("mode", CastSettings.getMode())
            put("authRequired", acceptsAuth)
            put("accepting", accepting)
            // The hint is only present when rendering is not allowed.
            if (!accepting) put("acceptingHint", AcceptingHint.message())
            put("open", buildJsonArray { CastSettings.getGrantedPermissions().forEach { add(it) } })
            put("device", buildJsonObject {
                put("class", cls)
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
                put("osVersion", Build.VERSION.RELEASE)
                put("input", buildJsonObject {
                    put("touch", touch)
                    put("dpad", remote)
                    put("keyboard", hasSystemFeature2("android.hardware.keyboard"))
                    put("pointer", hasSystemFeature2("android.hardware.mouse"))
                    put("stylus", false)
                })
                put("interactionModel", interactionModel)
                // The 5.98-inch example with a smallest width under 720 dp gives false.
                put("largeScreen", diagonalInches >= 20 || config.smallestScreenWidthDp >= 720)
                // Rounds to one decimal place: 5.98 becomes 59.8, which rounds to 60, giving 6.0.
                put("diagonalInches", Math.round(10 * diagonalInches) / 10.0)
                // A diagonal of 40 inches or more gives 1.8, 20 up to 40 gives 1.4, and anything
                // smaller gives 1.0.
                put("recommendedFontScale", when {
                    diagonalInches >= 40 -> 1.8
                    diagonalInches >= 20 -> 1.4
                    else -> 1.0
                })
                // On Android 8 and newer this first asks for the current WebView package. If that
                // gives no version, it takes the digits after "Chrome/" in the default user agent.
                val webview = webViewInfo ?: run {
                    var systemVersion: String? = null
                    var systemPackage: String? = null
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            @Suppress("DEPRECATION")
                            val pkg = WebView.getCurrentWebViewPackage()
                            systemPackage = pkg?.packageName
                            systemVersion = pkg?.versionName
                        } catch (e: Exception) {
                        }
                    }
                    if (systemVersion == null || systemVersion.isBlank()) {
                        try {
                            val ua = WebSettings.getDefaultUserAgent(requireContext())
                            systemVersion = Regex("Chrome/([0-9]+(?:\\.[0-9]+)*)").find(ua)?.groupValues?.get(1)
                        } catch (e: Exception) {
                        }
                    }
                    // The part before the first dot becomes major. When no version was found,
                    // major is 0 and engine is "unknown".
                    val major = systemVersion?.substringBefore('.')?.toIntOrNull() ?: 0
                    val engine = if (!systemVersion.isNullOrBlank()) "chromium" else "unknown"
                    buildJsonObject {
                        put("engine", engine)
                        put("version", systemVersion.orEmpty())
                        put("major", major)
                        // package is null when the version came only from the user agent.
                        put("package", systemPackage?.let { JsonPrimitive(it) } ?: JsonNull)
                    }.also { if (major > 0) webViewInfo = it }
                }
                put("webview", webview)
            })
            put("screen", buildJsonObject {
                put("widthPx", metrics.widthPixels)
                put("heightPx", metrics.heightPixels)
                put("widthDp", dpWidth.toInt())
                put("heightDp", dpHeight.toInt())
                // This reports the effective density, so a display with no valid density reports
                // 1.0.
                put("density", effectiveDensity)
                put("densityDpi", metrics.densityDpi)
                put("orientation", orientation)
                put("orientationLocked", autoOrientLocked)
                @Suppress("DEPRECATION")
                val refreshHz = try {
                    // The rate is rounded to whole hertz, for example 59.94 becomes 60. The same
                    // value 60 is used when the call throws.
                    wm.defaultDisplay.refreshRate.roundToInt()
                } catch (e: Exception) {
                    60
                }
                put("refreshRate", refreshHz)
                put("fontScale", config.fontScale)
                // Безопасные отступы выреза дисплея в px; в JSON уходят в dp.
                val cutout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        // Android 11 and newer reads the cutout from window metrics regardless of
                        // visibility. Android 9–10 needs an attached activity whose window has
                        // insets, and otherwise the result is null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            requireContext().getSystemService(WindowManager::class.java)!!
                                .currentWindowMetrics.windowInsets
                                .getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout())
                        } else {
                            @Suppress("DEPRECATION")
                            activity?.window?.decorView?.rootWindowInsets?.displayCutout?.let {
                                Insets.of(it.safeInsetLeft, it.safeInsetTop, it.safeInsetRight, it.safeInsetBottom)
                            }
                        }
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }
                // A missing cutout yields 0 on every side.
                val insetTop = cutout?.top ?: 0
                val insetBottom = cutout?.bottom ?: 0
                val insetLeft = cutout?.left ?: 0
                val insetRight = cutout?.right ?: 0
                put("cutoutInsets", buildJsonObject {
                    // Example: a 132 px top inset at density 2.75 becomes 48 dp.
                    put("top", Math.round(insetTop / effectiveDensity).toInt())
                    put("bottom", Math.round(insetBottom / effectiveDensity).toInt())
                    put("left", Math.round(insetLeft / effectiveDensity).toInt())
                    put("right", Math.round(insetRight / effectiveDensity).toInt())
                })
            })
            put("appearance", buildJsonObject {
                val night = (requireContext().resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                put("darkMode", night)
            })
            put("internet", internetState)
            put("system", buildJsonObject {
                put("android", Build.VERSION.SDK_INT.toString())
                put("battery", batteryPercent?.let { JsonPrimitive(it) } ?: JsonNull)
                val batteryStatus = try {
                    @Suppress("DEPRECATION")
                    requireContext().registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                        ?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
                } catch (e: Exception) {
                    -1
                }
                // A full battery also counts as charging. A status of -1 from a failed lookup
                // gives false.
                put("charging", batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                    batteryStatus == BatteryManager.BATTERY_STATUS_FULL)
                // If the power service call throws, the screen is reported as on.
                put("screenOn", try {
                    requireContext().getSystemService(PowerManager::class.java)!!.isInteractive
                } catch (e: Exception) {
                    true
                })
            })
            // The render permission adds render, themes and media, and the param permission adds
            // five names. state, events and history are always listed.
            put("capabilities", buildJsonArray {
                if (CastSettings.isPermissionGranted("render")) {
                    listOf("render", "themes", "media").forEach { add(it) }
                }
                if (CastSettings.isPermissionGranted("message")) add("message")
                if (CastSettings.isPermissionGranted("param")) listOf("param", "theme", "volume", "brightness", "fontScale").forEach { add(it) }
                listOf("state", "events", "history").forEach { add(it) }
            })
            // A missing versionName or a lookup failure reports "0".
            val version = try {
                @Suppress("DEPRECATION")
                requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName ?: "0"
            } catch (e: Exception) {
                "0"
            }
            put("app", buildJsonObject {
                put("version", version)
                put("port", port)
                put("foreground", foreground)
                put("minSkillVersion", "1.1.0")
            })
        }
    }

    /**
     * The JvmName gives Java callers an authPrefs() getter. Each access looks the preferences up
     * again.
     */
    @get:JvmName("authPrefs")
    internal val authPrefs: SharedPreferences get() = getAuthPrefs()
    internal fun getAuthPrefs(): SharedPreferences =
        appContext.getSharedPreferences("calbelio_auth", Context.MODE_PRIVATE)

    internal fun hasSystemFeature2(feature: String): Boolean =
        requireContext().packageManager.hasSystemFeature(feature)

    /**
     * Faketouch counts as a touchscreen, which makes interactionModel and the NSD touch attribute
     * report touch.
     */
    internal fun hasTouchscreen(): Boolean =
        hasSystemFeature2("android.hardware.touchscreen") || hasSystemFeature2("android.hardware.faketouch")

    /**
     * Throws if appContext has not been assigned, unlike ctxOrNull.
     */
    internal fun requireContext(): Context = appContext

    /**
     * Android 8 and newer requires a foreground-service start. runCatching discards any exception,
     * so a refused start gives no signal to the caller.
     */
    internal fun startCastService(ctx: Context) {
        val intent = Intent(ctx, CalbeLioService::class.java)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent)
            } else {
                ctx.startService(intent)
            }
        }
    }

    // Пробует порты 43210..43220, пока сервер не запустится.
    internal fun startServer(): Boolean {
        if (server != null) return true
        // The range is inclusive, so there are 11 candidates.
        for (candidate in 43210..(43210 + 10)) {
            try {
                // A new server with routing is built for each candidate. start(wait = false)
                // returns without blocking, and a bind failure throws into the catch.
                val serverInstance = embeddedServer(CIO, port = candidate) { configureRouting() }
                serverInstance.start(wait = false)
                // server, port and startError are only updated after start returns normally.
                server = serverInstance
                port = candidate
                startError = null
                return true
            } catch (e: Throwable) {
                // Each failure overwrites the message, so after all candidates fail it describes
                // the last one.
                startError = "${e.javaClass.simpleName}: ${e.message}"
                Log.w("calbelio", "server start failed on $candidate", e)
            }
        }
        return false
    }
}
