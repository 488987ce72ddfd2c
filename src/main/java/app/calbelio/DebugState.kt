package app.calbelio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import kotlinx.serialization.json.Json
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Process-wide viewer state: the rendered page, the event queue, and the helpers around them. */
/** WebBridge is an older name of DebugState. */
typealias WebBridge = DebugState

object DebugState {
    val json = Json { prettyPrint = true; encodeDefaults = true }

    /** The HTML most recently loaded into the WebView, or null. */
    var loadedHtml: String? = null

    /** The URL most recently navigated to, or null. */
    var pendingUrl: String? = null

    /** HTML kept for later because no visible WebView could render it; cleared by newer loads. */
    @Volatile var queuedHtml: String? = null

    /** Whether any load kept in [queuedHtml] asked to be interactive. */
    @Volatile var pendingReload: Boolean = false

    /** Set when [loadUrl]/[loadHtml] issues a load; cleared by [reset] or when a load is kept for later. */
    @Volatile var isLoading: Boolean = false

    /** Sequence number of the most recently recorded event, seeded from the saved counter. */
    val eventSeq = AtomicLong()

    /** Seeds [eventSeq] from the saved counter once, before the first event is recorded. */
    @Volatile private var eventsLoaded = false

    /**
     * Double-checked: the unlocked test skips the lock once seeded, and the re-check under seqLock
     * makes only one thread read the saved counter.
     */
    fun loadSeq() {
        if (eventsLoaded) return
        synchronized(seqLock) {
            if (eventsLoaded) return
            // A missing counter reads as 0, so the first recorded event gets seq 1.
            eventSeq.set(AppContext.ctx.getSharedPreferences("calbelio_events", Context.MODE_PRIVATE)
                .getLong("seq", 0))
            // Set only after eventSeq holds the saved value, so a thread that sees true never
            // increments an unseeded counter.
            eventsLoaded = true
        }
    }

    val jsBridge = JsBridge()

    /** Exposes the JS bridge to [wv] as `AndroidCalbeLio`. */
    fun installBridge(wv: WebView) {
        wv.addJavascriptInterface(jsBridge, "AndroidCalbeLio")
    }

    val mainHandler = Handler(Looper.getMainLooper())

    /** Invoked at the end of [reset]. */
    var onReset: (() -> Unit)? = null

    /** Clears the page state, then notifies [onReset]. */
    fun reset() {
        loadedHtml = null
        pendingUrl = null
        queuedHtml = null
        pendingReload = false
        isLoading = false
        onReset?.invoke()
    }

    private var sdkScript: String? = null

    /**
     * Prepares an HTML document for the viewer: a preamble setting `window.__CALBELIO_LANG__` (from the
     * app's language string, `zh` when empty) and `window.__CALBELIO_KIND` to [kind], followed by the
     * `calbelio-sdk.js` asset (read once per process), goes right after the opening `<head>` tag, or in
     * front of the document when no such tag is found.
     */
    fun buildHtml(html: String, kind: String): String {
        // A failed asset read is cached as "", so it is never retried and no SDK script tag is
        // emitted.
        val sdk = sdkScript ?: run {
            sdkScript = try {
                AppContext.ctx.assets.open("calbelio-sdk.js")
                    .bufferedReader().use { it.readText() }
            } catch (e: Exception) { "" }
            sdkScript!!
        }
        // Null when AppContext.ctx is not yet set, which makes lang fall back to "zh".
        val context: Context? = try { AppContext.ctx } catch (e: UninitializedPropertyAccessException) { null }
        val lang = context?.getString(R.string.lang)
            ?.filter { it.isLetter() }?.take(8).orEmpty().ifEmpty { "zh" }
        val preamble = "<script>window.__CALBELIO_LANG__=\"$lang\";</script>" +
            "<script>window.__CALBELIO_KIND=\"$kind\";</script>" +
            (if (sdk.isNotEmpty()) "<script>$sdk</script>" else "")
        val head = Regex("(?i)<head[^>]*>").find(html)
        return if (head != null) {
            // Insert just past the tag's '>': in "<html><head>" the match spans 6..11, so idx is
            // 12.
            val idx = head.range.last + 1
            html.substring(0, idx) + preamble + html.substring(idx)
        } else {
            preamble + html
        }
    }

    // --- event queue -------------------------------------------------------------------------

    val eventQueue = ArrayDeque<QueuedEvent>()
    val eventLock = Any()
    val seqLock = Any()
    val eventExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable).apply { isDaemon = true }
    }
    val dispatchStarted = AtomicBoolean(false)

    /** Namespace prefixes of the bridge's method names. */
    val namespacePrefixes = listOf("system.", "auth.", "app.", "device.", "capability.", "render.", "media.", "theme.")

    val pendingCount = AtomicInteger(0)
    val signalLock = ReentrantLock()
    val signalCondition: Condition = signalLock.newCondition()

    /**
     * Appends an event with the next sequence number to the queue, which keeps the last 200,
     * starts the delivery thread on the first event and wakes everyone waiting on [signalCondition].
     */
    fun recordEvent(kind: String, data: String) {
        loadSeq()
        val seq = eventSeq.incrementAndGet()
        // compareAndSet submits deliverLoop exactly once, however many threads record at the same
        // time.
        if (dispatchStarted.compareAndSet(false, true)) eventExecutor.execute { deliverLoop() }
        val entry = QueuedEvent(seq, System.currentTimeMillis(), kind, data)
        // Keeps at most 200 entries; the oldest are dropped first.
        synchronized(eventLock) { eventQueue.addLast(entry); while (eventQueue.size > 200) eventQueue.removeFirst() }
        // Counted before signalling, so a woken waiter already sees the new count.
        pendingCount.incrementAndGet()
        signalLock.withLock { signalCondition.signalAll() }
    }

    /** Snapshots every queued event whose seq is strictly greater than [afterSeq]. */
    fun eventsAfter(afterSeq: Long): ArrayList<QueuedEvent> {
        synchronized(eventLock) {
            // Copied under eventLock, so callers can iterate without holding it.
            return eventQueue.filterTo(ArrayList()) { it.seq > afterSeq }
        }
    }

    /**
     * Runs on [eventExecutor]: waits while events keep arriving, then persists the sequence and
     * lets the next event start a new loop (CleanupRunnable kind 0).
     */
    private fun deliverLoop() {
        signalLock.withLock {
            while (pendingCount.getAndSet(0) > 0) signalCondition.await(200, TimeUnit.MILLISECONDS)
        }
        CleanupRunnable(0).run()
    }

    /** Shows an already built theme page; the page state is left as it is. */
    fun render(page: String) = LoadPageTask(1, page, false).run()

    /** Loads a render kept in [queuedHtml] now that the activity is in the foreground. */
    fun replay(html: String) {
        loadHtml(html, pendingReload)
    }

    /** Clears the page state and shows a blank page. */
    fun showIdle() {
        reset()
        mainHandler.post(CleanupRunnable(1))
    }

    /**
     * Navigates the WebView to [url].
     *
     * Returns true if the navigation was issued, false if there is no WebView in the foreground.
     */
    fun loadUrl(url: String, interactive: Boolean): Boolean {
        // Unlike loadHtml, nothing is kept for later and no state changes when this returns false.
        if (AppContext.webView == null || !AppContext.foreground) {
            return false
        }
        pendingUrl = url
        loadedHtml = null
        queuedHtml = null
        pendingReload = false
        isLoading = true
        // Posted so the load runs on the main thread.
        mainHandler.post { LoadPageTask(0, url, interactive).run() }
        return true
    }

    /**
     * Builds the final document and loads it when a WebView is in the foreground (returns true);
     * otherwise keeps [html] in [queuedHtml] and returns false.
     */
    fun loadHtml(html: String, interactive: Boolean): Boolean {
        pendingUrl = null
        if (AppContext.webView == null || !AppContext.foreground) {
            queuedHtml = html
            // OR keeps an earlier interactive request when a newer load replaces queuedHtml.
            pendingReload = pendingReload || interactive
            loadedHtml = null
            isLoading = false
            return false
        }
        queuedHtml = null
        pendingReload = false
        // Holds the caller's HTML, not the document with the injected preamble.
        loadedHtml = html
        isLoading = true
        val document = buildHtml(html, "content")
        mainHandler.post { LoadPageTask(1, document, interactive).run() }
        return true
    }
}
