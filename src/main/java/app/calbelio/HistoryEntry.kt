/*
 * Holds one history record as an immutable data class, also reachable as Entry or ClipEntry.
 */
package app.calbelio

/** Entry and ClipEntry are older names of HistoryEntry. */
typealias Entry = HistoryEntry
typealias ClipEntry = HistoryEntry

data class HistoryEntry(
    val id: String, val timestamp: Long, val title: String, val via: String,
    val size: Int, val truncated: Boolean, val html: String?, val url: String?
) {
    /**
     * Prints every field, including the full html and url.
     */
    override fun toString(): String =
        "Entry(id=$id, ts=$timestamp, title=$title, via=$via, size=$size, truncated=$truncated, html=$html, url=$url)"
}
