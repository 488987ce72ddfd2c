package app.calbelio

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Theme store. Manages both the built-in native theme and web (HTML) themes.
 */
/** Themes and ThemeRegistry are older names of ThemeStore. */
typealias Themes = ThemeStore
typealias ThemeRegistry = ThemeStore

object ThemeStore {

    // id -> asset path
    val assetPaths = mapOf(
        "aurora" to "themes/aurora.html",
        "minimal-light" to "themes/minimal-light.html",
    )

    /** Cached registry of non-builtin themes known on disk. */
    var cachedThemes: List<ThemeMeta>? = null

    // Context if it has been set yet, else null
    private fun contextOrNull(): Context? =
        try { AppContext.ctx } catch (_: UninitializedPropertyAccessException) { null }

    /**
     * Creates the directory on first use so every later read or write has a parent folder.
     */
    fun themesDir(): File {
        val dir = File(AppContext.ctx.filesDir, "themes")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /** HTML for a web theme; null for native or when it can't be read. */
    fun loadThemeHtml(id: String): String? {
        // The native theme is drawn without HTML, so it has no page to return.
        if (id == "native") return null
        // Built-in ids always resolve to bundled assets and never reach internal storage, even if
        // a file with that id exists there.
        assetPaths[id]?.let { path ->
            return try {
                AppContext.ctx.assets.open(path).bufferedReader().use { it.readText() }
            } catch (_: Exception) { null }
        }
        // Custom theme — read from internal storage
        return try {
            val f = File(themesDir(), "$id.html")
            if (f.exists()) f.readText() else null
        } catch (_: Exception) { null }
    }

    fun builtinThemes(): List<ThemeMeta> = listOf(
        ThemeMeta("native", AppContext.getResourceString(R.string.theme_native), "native", "builtin"),
        ThemeMeta(
            "aurora",
            AppContext.getResourceString(R.string.theme_aurora),
            "html",
            "builtin"
        ),
        ThemeMeta(
            "minimal-light",
            AppContext.getResourceString(R.string.theme_minimal_light),
            "html",
            "builtin",
        ),
    ) + loadRegistry()

    /** Custom themes from the on-disk registry, without ids reserved for built-ins. */
    fun loadRegistry(): List<ThemeMeta> {
        // The registry is read from disk once. Later calls return the cache, which addCustomTheme
        // keeps current.
        cachedThemes?.let { return it }
        val custom = try {
            val f = File(themesDir(), "registry.json")
            if (f.exists()) {
                val arr = JSONArray(f.readText())
                (0 until arr.length()).mapNotNull { i ->
                    // A malformed entry is skipped, so the others still load and are saved again.
                    val o = arr.optJSONObject(i)?.takeIf { it.has("id") } ?: return@mapNotNull null
                    // An entry without "name" gets the localized custom label, or an empty name
                    // before the context is set.
                    ThemeMeta(
                        o.getString("id"),
                        o.optString("name", contextOrNull()?.getString(R.string.theme_custom) ?: ""),
                        "html",
                        "agent",
                    )
                }
            } else emptyList()
        } catch (_: Exception) {
            // An unreadable registry gives no custom themes instead of an error. That empty list
            // is not cached, so the next call, such as the one before a save, reads the file again.
            return emptyList()
        }

        // Filter builtins if entry matches
        val filteredCustom = custom.filter { it.id != "native" && assetPaths[it.id] == null }

        // Delete files of registry entries whose ids are reserved for built-ins
        if (filteredCustom.size != custom.size) {
            // Only the HTML files of reserved-id entries are deleted. The registry file is not
            // rewritten, so these entries are filtered again on every uncached load.
            custom.filter { it.id == "native" || assetPaths[it.id] != null }.forEach {
                runCatching {
                    File(themesDir(), "${it.id}.html").delete()
                }
            }
        }

        cachedThemes = filteredCustom
        return filteredCustom
    }

    /**
     * loadRegistry reads only id and name back. Write failures are swallowed, so disk can lag
     * behind the cache.
     */
    fun saveRegistry(themes: List<ThemeMeta>) {
        try {
            val arr = JSONArray()
            themes.forEach {
                arr.put(
                    JSONObject()
                        .put("id", it.id)
                        .put("name", it.name)
                        .put("kind", "html")
                )
            }
            File(themesDir(), "registry.json").writeText(arr.toString())
        } catch (_: Exception) {
        }
    }

    /**
     * Installs an agent-generated theme from raw HTML and returns the
     * created ThemeMeta.
     */
    fun addCustomTheme(html: String, name: String?, requestedId: String?): ThemeMeta {
        if (html.isBlank()) throw IllegalArgumentException(contextOrNull()?.getString(R.string.error_empty_theme_html) ?: "")

        // Protect native / builtin theme ids
        var id = requestedId?.trim()?.takeIf { it.isNotEmpty() }
        // Without a requested id, one is generated from the first 8 characters of a random UUID,
        // e.g. "t_1a2b3c4d".
        if (id != null) {
            // The id becomes a file name, so only letters, digits, underscore and hyphen are
            // allowed, 1 to 40 characters. This keeps path separators out.
            if (!id.matches(Regex("[A-Za-z0-9_\\-]{1,40}"))) throw IllegalArgumentException(contextOrNull()?.getString(R.string.error_invalid_theme_id) ?: "")
            if (id == "native" || assetPaths.containsKey(id)) throw IllegalArgumentException(
                contextOrNull()?.getString(R.string.error_reserved_theme_id, id) ?: ""
            )
        } else 
            id = "t_" + UUID.randomUUID().toString().take(8)

        val displayName = name?.trim()?.takeIf {
            it.isNotEmpty()
        } ?: html.let {
            // Falls back to the page's title, matched case-insensitively and across lines, with
            // inner tags stripped and cut to 40 characters. A supplied name is not truncated.
            Regex("(?is)<title[^>]*>(.*?)</title>").find(it)?.groupValues?.get(1)
                ?.replace(Regex("<[^>]+>"), "")?.trim().orEmpty().takeIf {
                    it.isNotEmpty()
                }?.take(40) ?: (contextOrNull()?.getString(R.string.theme_untitled) ?: "")
        }

        // The file is written before the registry, so reusing an existing id overwrites that theme
        // in place.
        File(themesDir(), "$id.html").writeText(html)

        val meta = ThemeMeta(id, displayName, "html", "agent")
        val registry = ArrayList(loadRegistry())
        // Dropping any entry with the same id keeps one registry entry per id.
        registry.removeAll { it.id == id }
        registry.add(meta)
        saveRegistry(registry)
        // The cache is set directly because saveRegistry can fail silently.
        cachedThemes = registry
        return meta
    }
}
