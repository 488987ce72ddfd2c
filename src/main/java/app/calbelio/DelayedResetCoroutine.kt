package app.calbelio

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Does nothing while enabledState is true. A null keyboard controller skips the hide but focus is
 * still requested.
 */
class DelayedResetCoroutine(val keyboardController: SoftwareKeyboardController?, val focusRequester: FocusRequester, val enabledState: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Once the state is off, dismiss the keyboard and take focus back after a short pause.
        if (!enabledState.value) {
            keyboardController?.hide()
            // Gives the hide time to take effect before focus moves.
            delay(120L)
            focusRequester.requestFocus()
        }
    }
}
