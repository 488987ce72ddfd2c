package app.calbelio

import com.calbelio.app.MainActivity
import kotlinx.coroutines.CoroutineScope

/**
 * ActivityStartupCoroutine in source form: runs when the update panel opens or closes, so the
 * activity hides or shows its WebView and bar.
 */
class OverlayEffect(val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.refreshVisibility()
    }
}
