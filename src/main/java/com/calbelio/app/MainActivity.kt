/*
 * Hosts the app's full-screen UI: Compose content, with a WebView and a row of two buttons layered
 * above it, while the system bars stay hidden and the screen stays on. onCreate publishes this
 * activity, its context and its WebView through the shared AppContext. It then reads stored font
 * scale, brightness and theme preferences and builds the views. Compose state flags (lock,
 * settings and history overlays) are changed by key presses and button clicks, and each change is
 * followed by refreshVisibility. That method decides whether the WebView or the button row is
 * visible and renders the selected theme's page. onDestroy clears the shared references only while
 * they still point at this instance.
 */
package com.calbelio.app

import app.calbelio.AppContent
import app.calbelio.AppContext
import app.calbelio.AppPrefs
import app.calbelio.AppWebViewClient
import app.calbelio.BackPressCallback
import app.calbelio.ConsoleLogChromeClient
import app.calbelio.DebugState
import app.calbelio.MainActivityAction
import app.calbelio.UpdateManager
import app.calbelio.Themes
import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {

    private var webView: WebView? = null

    private var actionBar: LinearLayout? = null
    private var currentSource: String? = null

    /**
     * Created on first access rather than at construction; refreshVisibility reads its busy flag.
     */
    val uiState: UpdateManager by lazy { MainActivityAction(this, 0).invoke() as UpdateManager }

    internal val isLocked = mutableStateOf(false)
    internal val settingsOpen = mutableStateOf(false)
    internal val historyOpen = mutableStateOf(false)
    /**
     * Counts each DPAD_LEFT press that opened the history overlay from dispatchKeyEvent.
     */
    internal val leftPressCount = mutableStateOf(0)
    internal val tickCount = mutableStateOf(0)
    internal val lastIndex = mutableStateOf(0)

    /**
     * The grant result is ignored; the request only prompts the user once per launch while the
     * permission is missing.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The context and preferences are assigned before anything below reads AppContext.ctx or
        // AppPrefs, such as the button labels and refreshVisibility.
        AppContext.ctx = applicationContext
        AppContext.activity = this
        AppPrefs.sp = applicationContext.getSharedPreferences("calbelio", MODE_PRIVATE)
        AppContext.startCastService(applicationContext)

        val window = window
        WindowCompat.setDecorFitsSystemWindows(window, false)

        configureSystemBars()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Compose content is set first; the WebView and button row added later with addContentView
        // sit on top of it, with the row drawn above the WebView.
        setContent { AppContent(this) }

        val wv = WebView(this)
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(
            true
        )
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.useWideViewPort = true
        wv.settings.loadWithOverviewMode = true
        wv.settings.mediaPlaybackRequiresUserGesture = false
        wv.settings.allowFileAccess = false
        wv.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        wv.settings.setSupportZoom(false)
        wv.settings.builtInZoomControls = false
        wv.settings.displayZoomControls = false
        val fontScale = AppContext.getPreference("fontScale").toFloatOrNull()
        // Scale is clamped, then converted to a percent: "1.25" gives 125, "5" gives 300, and a
        // missing or non-numeric value gives 100.
        wv.settings.textZoom = ((fontScale?.coerceIn(0.5f, 3.0f) ?: 1f) * 100).toInt().coerceIn(50, 300)
        wv.isVerticalScrollBarEnabled = false
        wv.isHorizontalScrollBarEnabled = false
        DebugState.installBridge(wv)
        wv.webChromeClient = ConsoleLogChromeClient()
        wv.webViewClient = AppWebViewClient(this)

        AppContext.webView = wv

        addContentView(
            wv, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        webView = wv

        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.END
        bar.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))

        // Starts hidden; refreshVisibility shows it only when a theme page is showing and nothing
        // is loading or open.
        bar.visibility = View.GONE

        bar.addView(
            createButton(
                this,
                AppContext.ctx.getString(R.string.network),
                {
                    historyOpen.value = true
                    refreshVisibility()
                }
            )
        )
        bar.addView(
            createButton(
                this,
                AppContext.ctx.getString(R.string.settings),
                {
                    settingsOpen.value = true
                    refreshVisibility()
                }
            )
        )

        val barParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        barParams.gravity = Gravity.TOP or Gravity.END

        addContentView(bar, barParams)
        actionBar = bar

        refreshVisibility()

        // These hooks let other code rerun the visibility logic after session or reset changes.
        AppContext.sessionHolder = { refreshVisibility() }
        DebugState.onReset = { refreshVisibility() }

        val persisted = AppContext.ctx.getSharedPreferences("calbelio_params", MODE_PRIVATE)
            .getString("brightness", "auto")
        // "auto" or any non-numeric value leaves brightness to the system; "0.5" gives 0.5, and
        // "0" is raised to 0.01.
        val target = (persisted ?: "auto").toFloatOrNull()?.coerceIn(0.01f, 1f)
            ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes =
            WindowManager.LayoutParams().apply { copyFrom(window.attributes); screenBrightness = target }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Posted to the decor view so the permission prompt is launched from a later
                // main-thread message, not from inside onCreate.
                window.decorView.post {
                    resultLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }

        // Queued HTML is replayed through the main handler; onStart repeats this so content queued
        // while stopped is shown on return.
        DebugState.queuedHtml?.let { DebugState.mainHandler.post { DebugState.replay(it) } }

        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))
    }

    fun configureSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onResume() {
        super.onResume()
        // A resumed instance reclaims the shared activity slot, and the bars are hidden again in
        // case they were shown.
        AppContext.activity = this
        configureSystemBars()
    }

    override fun onStart() {
        super.onStart()
        AppContext.foreground = true
        DebugState.queuedHtml?.let { DebugState.mainHandler.post { DebugState.replay(it) } }
    }

    override fun onStop() {
        // Marked as background before the superclass stops the activity.
        AppContext.foreground = false
        super.onStop()
    }

    /**
     * Only key-down events are intercepted, and only while no lock or overlay is active; in every
     * other case the default dispatch runs.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val bar = actionBar
            val barVisible = bar?.visibility == View.VISIBLE
            val focusInBar = bar != null && barVisible && bar.findFocus() != null

            if (!isLocked.value && !settingsOpen.value && !historyOpen.value) {

                // Left opens history only when focus is outside the button row, so left presses
                // between the buttons still move focus normally.
                if (!focusInBar && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    historyOpen.value = true
                    leftPressCount.value = leftPressCount.value + 1
                    refreshVisibility()
                    return true
                }

                if (event.keyCode == KeyEvent.KEYCODE_MENU) {
                    settingsOpen.value = true
                    refreshVisibility()
                    return true
                }

                if (bar != null && barVisible) {
                    // Up or right from the page moves focus into the first button of a visible
                    // row; down from a button returns focus to the WebView.
                    if (!focusInBar && (event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && bar.childCount > 0) {
                        bar.getChildAt(0).requestFocus()
                        return true
                    }
                    if (focusInBar && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        webView?.requestFocus(View.FOCUS_DOWN)
                        return true
                    }
                }
            }

        }
        return super.dispatchKeyEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Swiping shows the bars only temporarily, so they are hidden again whenever the window
        // regains focus.
        if (hasFocus) configureSystemBars()
    }

    override fun onDestroy() {
        super.onDestroy()
        AppContext.foreground = false
        if (AppContext.sessionHolder != null) AppContext.sessionHolder = null
        // Clear these only if the shared activity is still this instance, so a newer activity that
        // already registered itself keeps its reset hook and its reference.
        if (AppContext.activity === this) DebugState.onReset = null
        if (AppContext.activity === this) AppContext.activity = null
        // The shared reference to this WebView is cleared before destroy so nothing reaches a
        // destroyed WebView through AppContext; a newer activity's WebView stays.
        if (AppContext.webView === webView) AppContext.webView = null
        webView?.destroy()
        webView = null
    }

    /**
     * The converted value is truncated to an int, so fractional pixels are dropped.
     */
    private fun dpToPx(dp: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
    ).toInt()

    /**
     * Both variants use a 20dp corner radius; the focused one has a more opaque fill and adds a
     * 2dp outline.
     */
    fun createPanelBackground(isFocused: Boolean): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setColor(Color.parseColor(if (isFocused) "#E62A323D" else "#80151A21"))
        drawable.cornerRadius = dpToPx(20).toFloat()
        if (isFocused) {
            drawable.setStroke(dpToPx(2), Color.parseColor("#4CC2A5"))
        }
        return drawable
    }

    private fun createButton(ctx: Context, label: String, onClick: () -> Unit): TextView {
        // With pad as 10dp in pixels, the horizontal padding is 20dp, and the vertical padding is
        // pad/2 plus 2dp (integer division in pixels).
        val pad = dpToPx(10)
        return TextView(ctx).apply {
            text = label
            setTextColor(0xFFE6EAF0.toInt())
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(pad * 2, pad / 2 + dpToPx(2), pad * 2, pad / 2 + dpToPx(2))
            background = createPanelBackground(isFocused = false)
            isFocusable = true
            isClickable = true
            // The background is rebuilt on every focus change so the focused button shows the
            // outlined variant.
            setOnFocusChangeListener {
                _, hasFocus ->
                background = createPanelBackground(
                    isFocused = hasFocus
                )
            }
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.marginStart = dpToPx(8) }
        }
    }

    // The web view is shown while no overlay is open and either web content is active or a theme page exists.
    internal fun refreshVisibility() {
        // Any open overlay or a busy state hides both views. Example: with no overlay, a
        // non-native theme that has HTML, and no loading, both the WebView and the button row are
        // shown.
        val showContent = settingsOpen.value || historyOpen.value || uiState.busy.value
        val theme = AppPrefs.getTheme()
        val hasScreenCode = theme != "native" && Themes.loadThemeHtml(theme) != null
        // Loading shows the WebView even without a theme page, but it always hides the button row.
        val isLoading = isLocked.value || DebugState.isLoading
        val showWebView = !showContent && (isLoading || hasScreenCode)
        webView?.visibility = if (showWebView) View.VISIBLE else View.GONE
        actionBar?.visibility = if (hasScreenCode && !isLoading && !showContent) View.VISIBLE else View.GONE

        if (showWebView) {
            if (isLoading) {
                // Forgetting the rendered theme while loading forces the theme page to be rebuilt
                // once loading ends.
                currentSource = null
                webView?.requestFocus(View.FOCUS_DOWN)
            } else {
                val currentTheme = AppPrefs.getTheme()
                // currentSource names the theme whose page is already rendered, so an unchanged
                // theme only needs focus and is not rendered again.
                if (currentSource == currentTheme) {
                    webView?.requestFocus(View.FOCUS_DOWN)
                } else {
                    val defaultHtml = Themes.loadThemeHtml(currentTheme)
                    if (defaultHtml != null) {
                        // Pending and loaded web state is cleared before the theme page replaces
                        // it, so later refreshes treat the view as not loading.
                        DebugState.pendingUrl = null
                        DebugState.loadedHtml = null
                        DebugState.isLoading = false
                        val page = DebugState.buildHtml(defaultHtml, "theme") +
                            "<style>html,body{overflow:hidden!important}</style>"
                        // Rendering is posted to the main handler, and currentSource is set right
                        // away, so a second refresh before the post runs does not queue the page
                        // again.
                        DebugState.mainHandler.post { DebugState.render(page) }
                        currentSource = currentTheme
                    }
                    webView?.requestFocus(View.FOCUS_DOWN)
                }
            }
        }
    }

    companion object {
        const val INITIAL_FLAG = 0
    }
}
