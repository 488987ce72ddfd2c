/*
 * Checks the typed password when invoked and sets screenState either way. Input under four
 * characters stays on currentScreen with a localized error. Longer input is stored through
 * Settings and recorded as mode "auth" in both preferences and modeState. The field is then
 * cleared, the keyboard hidden and focus dropped before onSaved is called and the screen moves to
 * nextScreen.
 */
package app.calbelio

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.calbelio.app.R

// Saves the entered password and switches to auth mode; a password shorter than 4 characters only sets an error.
class AuthModeAction(
    @JvmField val currentScreen: String,
    @JvmField val keyboard: SoftwareKeyboardController?,
    @JvmField val focusManager: FocusManager,
    @JvmField val onSaved: () -> Any?,
    @JvmField val nextScreen: String,
    @JvmField val passwordState: MutableState<String>,
    @JvmField val errorState: MutableState<String?>,
    @JvmField val screenState: MutableState<String>,
    @JvmField val modeState: MutableState<String>,
) : () -> Any? {
    override fun invoke(): Any? {
        val length = passwordState.value.length
        var message = ""
        val screen: String
        // A 3-character entry takes this branch, and 4 is the shortest accepted length.
        if (length < 4) {
            val context: Context? = Util.appContext
            // Without an app context the message stays the empty string, so errorState still
            // becomes non-null.
            if (context != null) {
                message = context.getString(R.string.password_short, passwordState.value.length)
            }
            errorState.value = message
            screen = currentScreen
        } else {
            Settings.setPassword(passwordState.value)
            Settings.sp.edit().putString("mode", "auth").apply()
            modeState.value = "auth"
            passwordState.value = ""
            errorState.value = null
            val keyboard = keyboard
            if (keyboard != null) {
                keyboard.hide()
            }
            focusManager.clearFocus()
            onSaved.invoke()
            screen = nextScreen
        }
        screenState.value = screen
        return Unit
    }
}
