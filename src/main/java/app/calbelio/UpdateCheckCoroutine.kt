package app.calbelio

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the latest release manifest on the IO dispatcher and updates the
 * manager's state from it.
 */
suspend fun UpdateManager.runUpdateCheck(
    silent: Boolean,
    onResult: ((String) -> Unit)?,
) {
    try {
        val manifest = withContext(Dispatchers.IO) { UpdateClient.fetchLatest(ctx) }
        if (manifest == null) {
            // No manifest: the resulting state depends on whether the check was silent.
            setState(if (silent) FallbackPolicy.INSTANCE else StrictPolicy.INSTANCE)
            // The callback gets an empty message whether or not the check was silent.
            onResult?.invoke("")
            return
        }

        val current = UpdateClient.versionCode(ctx)
        val required = current < manifest.minSupportedVersionCode
        // Only the exact declined version code is muted. A manifest with another code is shown
        // again.
        val declined = manifest.versionCode == AppPrefs.sp.getInt("update_declined", 0)

        // A mandatory update is always surfaced; an optional one the user
        // already declined stays quiet on a silent check.
        if (silent && !required && declined) return

        setState(Available(manifest, required))
        setBusy(true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setState(FallbackPolicy.INSTANCE)
        // Errors reach the callback only on a non-silent check. A silent failure just falls back.
        if (!silent) onResult?.invoke(UpdateClient.errorMessage(e))
    }
}
