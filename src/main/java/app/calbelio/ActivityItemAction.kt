package app.calbelio

import com.calbelio.app.MainActivity

/** History-entry callbacks bound to a [MainActivity]: kind 0 replays an entry, kind 1 deletes it. */
class ActivityItemAction(private val activity: MainActivity, private val kind: Int) : (HistoryEntry) -> Unit {
    override fun invoke(entry: HistoryEntry) {
        if (kind == 0) {
            val url = entry.url
            if (url != null) DebugState.loadUrl(url, true) else entry.html?.let { DebugState.loadHtml(it, true) }
            activity.historyOpen.value = false
            activity.refreshVisibility()
        } else {
            synchronized(HistoryStore) {
                HistoryStore.entries.removeAll { IdMatcher(entry.id, 0)(it) as Boolean }
                HistoryStore.saveAsync()
            }
            activity.leftPressCount.value = activity.leftPressCount.value + 1
        }
    }
}
