/*
 * Keeps history entries in an in-memory queue, reads them once from history.json in the app's
 * files directory, and writes them back as a JSON array on a background thread. load uses a check
 * of the volatile flag, then a lock and a second check, so once it has finished the file is not
 * read again. saveAsync builds the JSON string on the calling thread and hands only that finished
 * string to the executor.
 */
package app.calbelio

import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Data and PickerItems are older names of HistoryStore. */
typealias Data = HistoryStore
typealias PickerItems = HistoryStore

object HistoryStore {
    /**
     * Entries keep the order of the JSON array they were loaded from, and toJson writes them back
     * in that same order.
     */
    val entries = ArrayDeque<HistoryEntry>()
    val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable) }
    @Volatile var loaded = false
    /**
     * Ignores case, lets dot match newlines and lazily captures the text inside the first title
     * element.
     */
    val titleRegex = Regex("""(?is)<title[^>]*>(.*?)</title>""")
    val h1Regex = Regex("""(?is)<h1[^>]*>(.*?)</h1>""")
    val tagRegex = Regex("(?s)<[^>]+>")

    fun historyFile() = File(ServerHost.ctx.filesDir, "history.json")

    fun load() {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            try {
                if (historyFile().exists()) {
                    val arr = JSONArray(historyFile().readText())
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        // If parsing fails part way, the entries added so far stay and loaded is
                        // still set below.
                        entries.addLast(HistoryEntry(
                            id = o.getString("id"),
                            timestamp = o.getLong("ts"),
                            title = o.getString("title"),
                            via = o.optString("via"),
                            size = o.optInt("size"),
                            truncated = o.optBoolean("truncated"),
                            html = if (o.isNull("html")) null else o.optString("html"),
                            url = o.optString("url", "").takeIf { it.isNotEmpty() }
                        ))
                    }
                }
            } catch (_: Exception) {}
            loaded = true
        }
    }

    fun saveAsync() {
        // Builds the string now, so the write does not read the queue later; if serializing fails,
        // nothing is saved.
        val json = try { toJson() } catch (_: Exception) { return }
        // The single worker thread runs writes in the order they were submitted, so the last save
        // submitted is what the file ends up holding.
        executor.execute { try { historyFile().writeText(json) } catch (_: Exception) {} }
    }

    fun toJson(): String {
        val arr = JSONArray()
        for (e in entries) {
            // A missing html or url is written as JSON null, which load's isNull check for html
            // maps back to Kotlin null.
            arr.put(JSONObject()
                .put("id", e.id).put("ts", e.timestamp).put("title", e.title)
                .put("via", e.via).put("size", e.size).put("truncated", e.truncated)
                .put("html", e.html ?: JSONObject.NULL)
                .put("url", e.url ?: JSONObject.NULL))
        }
        return arr.toString()
    }
}
