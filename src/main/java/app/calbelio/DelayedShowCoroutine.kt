package app.calbelio

import com.calbelio.app.MainActivity
import kotlinx.coroutines.delay

// Waits 8 s, then updates the activity's UI state.
internal class DelayedShowCoroutine(private val activity: MainActivity) {
    suspend fun run() {
        // delay is cancellable, so cancelling within the 8 s skips the update.
        delay(8000L)
        activity.uiState.update(true, null)
    }
}
