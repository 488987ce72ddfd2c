/*
 * Holds the update flow's UI state in two Compose states, state and busy, and every change goes
 * through setState and setBusy. checkForUpdate and startInstall launch their work on the given
 * lifecycle scope, and ApkDownloadJob reports back through the same setters. A NeedsPermission
 * state leads to openInstallSettings, while dismissUpdate ends an offer or a failure.
 */
package app.calbelio

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** ActivityScopeHolder is an older name of UpdateManager. */
typealias ActivityScopeHolder = UpdateManager

class UpdateManager(val ctx: Context, scope: LifecycleCoroutineScope) {
    val scope: CoroutineScope = scope
    val state = mutableStateOf<UpdateState>(FallbackPolicy.INSTANCE)
    val busy = mutableStateOf(false)

    fun currentState(): UpdateState {
        return state.value
    }

    fun checkForUpdate(silent: Boolean, onResult: ((String) -> Unit)?) {
        if (silent) {
            val now = System.currentTimeMillis()
            val lastCheck = AppPrefs.sp.getLong("update_last_check", 0L)
            // 86400000 ms is one day; for example a silent check 23 hours after the last one
            // returns without launching anything.
            if (now - lastCheck < 86400000L) {
                return
            }
            // The time is saved before the check runs, so a failed silent check still waits a full
            // day.
            AppPrefs.sp.edit().putLong("update_last_check", now).apply()
        } else {
            setState(DefaultPolicy.INSTANCE)
        }
        scope.launch {
            runUpdateCheck(silent, onResult)
        }
    }

    fun startInstall(manifest: UpdateManifest) {
        // On API 26 and up, installing needs the user's permission; busy stays true while
        // NeedsPermission waits for openInstallSettings.
        if (Build.VERSION.SDK_INT >= 26 && !ctx.packageManager.canRequestPackageInstalls()) {
            setState(NeedsPermission(manifest))
            setBusy(true)
            return
        }
        setState(DownloadingState(manifest, 0))
        // ApkDownloadJob clears this only when both file checks pass; after a failure it stays set
        // until dismissUpdate.
        setBusy(true)
        scope.launch {
            ApkDownloadJob(this@UpdateManager, manifest)
        }
    }

    fun openInstallSettings(manifest: UpdateManifest) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                val intent = Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES")
                intent.setData(Uri.parse("package:" + ctx.packageName))
                // Required when ctx is not an activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
            } catch (_: Exception) {
                try {
                    val fallback = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                    fallback.setData(Uri.parse("package:" + ctx.packageName))
                    fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(fallback)
                } catch (_: Throwable) {
                }
            }
        }
        // Below API 26 no settings screen opens, yet the state is still reset.
        setState(FallbackPolicy.INSTANCE)
        setBusy(false)
    }

    fun dismissUpdate() {
        val current = currentState()
        if (current is Available) {
            // Only an offered version is recorded as declined.
            AppPrefs.sp.edit().putInt("update_declined", current.manifest.versionCode).apply()
        }
        setBusy(false)
        when (currentState()) {
            is Available, is FailedState -> setState(FallbackPolicy.INSTANCE)
            else -> {}
        }
    }

    fun setState(value: UpdateState) {
        state.value = value
    }

    fun setBusy(value: Boolean) {
        busy.value = value
    }
}
