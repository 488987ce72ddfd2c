package app.calbelio

import android.content.Context

/** Checks all update URLs and returns the newest manifest if it is newer than the installed version. */
class LatestItemPicker(private val context: Context) {

    fun pick(): UpdateManifest? {
        val results = mutableListOf<UpdateManifest>()
        var lastError: Exception? = null
        // Every URL is tried. A failing URL does not stop the others from being checked.
        for (url in UpdateClient.updateUrls) {
            try {
                val m = UpdateClient.fetchManifest(url)
                if (m != null) results.add(m)
            } catch (e: Exception) {
                lastError = e
            }
        }
        if (results.isEmpty()) {
            // The last error is thrown only when no manifest was found at all.
            if (lastError != null) throw lastError
            return null
        }
        val latest = results.maxByOrNull { it.versionCode }!!
        val local = UpdateClient.versionCode(context)
        // An equal version code returns null.
        return if (latest.versionCode > local) latest else null
    }
}
