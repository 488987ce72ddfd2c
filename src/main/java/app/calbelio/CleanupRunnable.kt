/*
 * Runs one of three actions picked by kind: end a dispatch and persist the event counter, blank
 * the web view, or, for any other kind, invoke the session holder.
 */
package app.calbelio

import android.content.Context

/** RefreshAction is an older name of CleanupRunnable. */
typealias RefreshAction = CleanupRunnable

class CleanupRunnable(val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> { DebugState.dispatchStarted.set(false)
                try { val ctx = AppContext.ctx
                    // A failed save is swallowed, and the dispatch flag stays cleared.
                    ctx.getSharedPreferences("calbelio_events", Context.MODE_PRIVATE).edit().putLong("seq", DebugState.eventSeq.get()).apply()
                } catch (e: Exception) { /* best-effort */ } }
            1 -> AppContext.webView?.loadUrl("about:blank")
            else -> AppContext.sessionHolder?.invoke()
        }
    }
}
