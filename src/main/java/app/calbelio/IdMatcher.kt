package app.calbelio

class IdMatcher(val value: String, val kind: Int) : (Any?) -> Any? {
    /**
     * Kinds 0 to 3 return whether the entry's id equals value; any other kind matches nothing.
     */
    override operator fun invoke(input: Any?): Any? =
        when (kind) {
            0 -> {
                val c = input as ClipEntry
                c.id == value
            }
            1 -> {
                val c = input as CachedMedia
                c.id == value
            }
            2 -> {
                val t = input as ThemeMeta
                t.id == value
            }
            3 -> {
                val t = input as ThemeMeta
                t.id == value
            }
            else -> false
        }
}
