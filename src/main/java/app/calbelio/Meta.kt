package app.calbelio

/**
 * ts is in epoch milliseconds, as OlderThanFilter compares it to now using 259,200,000 ms.
 */
data class Meta(
    val id: String,
    val name: String,
    val type: String,
    val size: Long,
    val ts: Long
)
