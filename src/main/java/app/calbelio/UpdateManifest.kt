package app.calbelio

/**
 * sha256, apkUrlFallback and notes may be null.
 */
/** ManifestData is an older name of UpdateManifest. */
typealias ManifestData = UpdateManifest

data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val minSupportedVersionCode: Int,
    val apkUrl: String,
    val apkUrlFallback: String?,
    val size: Long,
    val sha256: String?,
    val notes: String?
)
