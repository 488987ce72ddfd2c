package app.calbelio

import com.calbelio.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Waits 8 s, then runs the silent update check.
internal class DelayedShowCoroutine(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // delay is cancellable, so cancelling within the 8 s skips the update.
        delay(8000L)
        activity.uiState.checkForUpdate(true, null)
    }
}
