package app.calbelio

/** Metadata of one theme. */
data class ThemeMeta(
    val id: String,
    val name: String,
    val kind: String,
    val source: String,
)
