/*
 * Stores uploaded media files under the app's files directory and keeps a JSON index of them,
 * newest first. storeFile checks the temp file, moves it into cacheDir under a random id, prepends
 * its entry, trims by age and size, and writes the index. The in-memory list entries is loaded
 * lazily by loadIndex and is the same list that storeFile edits and saveIndex writes, so the index
 * file is read at most once per process. Error messages come from string resources only when the
 * app context is set.
 */
package app.calbelio

import android.content.Context
import android.os.StatFs
import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** MediaStore is an older name of MediaCache. */
typealias MediaStore = MediaCache

object MediaCache {
    private const val CACHE_DIR_NAME = "media"
    private const val INDEX_FILE_NAME = "index.json"
    /**
     * Three days in milliseconds; entries with an older ts are removed by trim.
     */
    private const val MAX_AGE_MILLIS = 259200000L

    /**
     * Null until loadIndex first runs; afterwards it holds the live index list itself, which
     * storeFile edits in place.
     */
    var entries: MutableList<ThemeMeta2>? = null
    /**
     * Captures the final run of one to eight letters or digits after a dot at the end of the name.
     */
    val EXTENSION_PATTERN = Regex("\\.([A-Za-z0-9]{1,8})$")
    val NAME_PATTERN = Regex("[A-Za-z0-9_.\\-]{1,48}")

    /**
     * Every rejection deletes tmp before throwing, so callers never clean it up. Uploads store
     * one at a time, so parallel ones do not lose each other's index entries.
     */
    @Synchronized
    fun storeFile(name: String, type: String, tmp: File): ThemeMeta2 {
        val size = tmp.length()
        if (size <= 0L) {
            tmp.delete()
            throw IllegalArgumentException(contextOrNull()?.getString(R.string.http_empty_body) ?: "")
        }
        // 67108864 bytes is 64 MiB, the same 64 passed into the message.
        if (size > 67108864L) {
            tmp.delete()
            throw IllegalStateException(contextOrNull()?.getString(R.string.media_file_too_large, 64L) ?: "")
        }
        if (!hasSpaceFor(size)) {
            tmp.delete()
            throw IllegalStateException(contextOrNull()?.getString(R.string.http_storage_low) ?: "")
        }
        val id = UUID.randomUUID().toString().take(8)
        // Lowercased extension, or "bin" when the name has none; for example "Photo.JPG" gives
        // "jpg".
        val extension = EXTENSION_PATTERN.find(name, 0)?.groups?.get(1)?.value?.lowercase(Locale.ROOT) ?: "bin"
        val safeName = name.trim().take(80)
        val normalizedName = safeName.ifEmpty { "media" }
        val normalizedType = if (type.isBlank()) "application/octet-stream" else type
        // The stored file name is "m_" plus the first eight UUID characters plus the extension,
        // for example "m_1a2b3c4d.jpg", while the user's name is kept only as the display name.
        val entry = ThemeMeta2("m_" + id + "." + extension, normalizedName, normalizedType, size, System.currentTimeMillis())
        // Renaming fails across file systems; copy the file over instead
        if (!tmp.renameTo(fileFor(entry))) {
            tmp.copyTo(fileFor(entry), overwrite = true)
            tmp.delete()
        }
        val index = loadIndex()
        // Inserting at 0 keeps the list newest first, which trim relies on when it removes from
        // the end.
        index.add(0, entry)
        trim(index)
        entries = index
        saveIndex()
        return entry
    }

    // The application context may not be set yet; messages are empty then
    private fun contextOrNull(): Context? {
        return try {
            AppContext.ctx
        } catch (_: UninitializedPropertyAccessException) {
            null
        }
    }

    fun maxCacheBytes(): Long {
        // Evaluates to 32 MiB, since minOf(64, 32) is 32.
        return minOf(64L, 32L) * 1048576L
    }

    // Drops entries older than three days, then the oldest ones until the total fits the size cap
    fun trim(index: MutableList<ThemeMeta2>) {
        val now = System.currentTimeMillis()
        val expired = ArrayList<ThemeMeta2>()
        for (item in index) {
            if (now - item.ts > MAX_AGE_MILLIS) {
                expired.add(item)
            }
        }
        for (item in expired) {
            try {
                fileFor(item).delete()
            } catch (_: Exception) {
            }
        }
        if (expired.isNotEmpty()) {
            // Uses the same now as the scan above, so exactly the entries whose files were deleted
            // are removed.
            index.removeAll { now - it.ts > MAX_AGE_MILLIS }
        }
        var total = 0L
        for (item in index) {
            total += item.size
        }
        val limit = maxCacheBytes()
        // Removal stops at one entry, so a single file larger than the cap stays; for example a 40
        // MiB upload into an index totalling 20 MiB removes every older entry and keeps only
        // itself.
        while (total > limit && index.size > 1) {
            val oldest = index.removeAt(index.size - 1)
            total -= oldest.size
            try {
                fileFor(oldest).delete()
            } catch (_: Exception) {
            }
        }
    }

    fun fileFor(item: ThemeMeta2): File {
        return File(cacheDir(), item.id)
    }

    fun cacheDir(): File {
        // Unlike contextOrNull, this reads AppContext.ctx without a catch, so it fails if the
        // context is not set yet.
        val dir = File(AppContext.ctx.filesDir, CACHE_DIR_NAME)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun hasSpaceFor(bytes: Long): Boolean {
        return try {
            val dir = AppContext.ctx.filesDir.absolutePath
            val stats = StatFs(dir)
            // True only if at least 64 MiB would remain free after writing bytes.
            stats.availableBytes - bytes >= 64L * 1048576L
        } catch (_: Exception) {
            // When free space cannot be read, storing is allowed.
            true
        }
    }

    fun loadIndex(): MutableList<ThemeMeta2> {
        // Once cached, the index file is never read again.
        entries?.let { return it }
        val result = try {
            val indexFile = File(cacheDir(), INDEX_FILE_NAME)
            if (indexFile.exists()) {
                val array = JSONArray(File(cacheDir(), INDEX_FILE_NAME).readText())
                val list = ArrayList<ThemeMeta2>(array.length())
                var index = 0
                while (index < array.length()) {
                    // A missing id throws and, through the catch below, empties the whole index; a
                    // missing size or ts becomes 0, and ts 0 makes trim drop the entry as expired.
                    val item = array.getJSONObject(index)
                    list.add(
                        ThemeMeta2(
                            item.getString("id"),
                            item.optString("name", ""),
                            item.optString("type", "application/octet-stream"),
                            item.optLong("size"),
                            item.optLong("ts")
                        )
                    )
                    index++
                }
                list.toMutableList()
            } else {
                ArrayList()
            }
        } catch (_: Exception) {
            ArrayList()
        }
        entries = result
        return result
    }

    @Synchronized
    fun saveIndex() {
        try {
            val array = JSONArray()
            for (item in loadIndex()) {
                array.put(
                    JSONObject()
                        .put("id", item.id)
                        .put("name", item.name)
                        .put("type", item.type)
                        .put("size", item.size)
                        .put("ts", item.ts)
                )
            }
            val indexFile = File(cacheDir(), INDEX_FILE_NAME)
            val content = array.toString()
            // Write errors are swallowed, so the file can lag behind the in-memory list until a
            // later save succeeds.
            indexFile.writeText(content)
        } catch (_: Exception) {
        }
    }
}
