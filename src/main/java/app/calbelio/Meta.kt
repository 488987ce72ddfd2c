package app.calbelio

/**
 * ts is in epoch milliseconds, as OlderThanFilter compares it to now using 259,200,000 ms.
 */
/** ThemeMeta2 and CachedMedia are older names of Meta. */
typealias ThemeMeta2 = Meta
typealias CachedMedia = Meta

data class Meta(
    val id: String,
    val name: String,
    val type: String,
    val size: Long,
    val ts: Long
)
