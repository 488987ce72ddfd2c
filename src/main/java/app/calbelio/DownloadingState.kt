/*
 * Update state holding a manifest and a download progress value, equal and hashed by both.
 */
package app.calbelio

class DownloadingState(val manifest: ManifestData, val progress: Int) : UpdateState() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        val o = other as? DownloadingState ?: return false

        if (manifest != o.manifest) return false
        if (progress != o.progress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = manifest.hashCode()
        // Standard 31-multiplier mix: progress 50 yields 31 times the manifest hash plus 50.
        result = 31 * result + progress.hashCode()

        return result
    }

    override fun toString() = "Downloading(manifest=$manifest, progress=$progress)"
}
