package app.calbelio

import android.content.Context
import com.calbelio.app.R

// Saves the entered password and switches to auth mode; a password shorter than 4 characters only sets an error.
class AuthModeAction(
    @JvmField val currentScreen: String,
    @JvmField val keyboard: x0.M0_2?,
    @JvmField val focusManager: d0.g_2,
    @JvmField val onSaved: () -> Any?,
    @JvmField val nextScreen: String,
    @JvmField val passwordState: M.b0_2<String>,
    @JvmField val errorState: M.b0_2<String?>,
    @JvmField val screenState: M.b0_2<String>,
    @JvmField val modeState: M.b0_2<String>,
) : () -> Any? {
    override fun invoke(): Any? {
        val length = passwordState.value.length
        var message = ""
        val screen: String
        // A 3-character password gives an error built from that length and keeps the current
        // screen. Without a context the error is "" rather than null, so it still counts as set.
        if (length < 4) {
            val context: Context? = Util.appContext
            if (context != null) {
                message = context.getString(R.string.password_short, passwordState.value.length)
            }
            errorState.value = message
            screen = currentScreen
        } else {
            // The mode is written with apply(), which writes asynchronously. The password field
            // and the error are then cleared.
            Settings.savePassword(passwordState.value)
            Settings.sp.edit().putString("mode", "auth").apply()
            modeState.value = "auth"
            passwordState.value = ""
            errorState.value = null
            val keyboard = keyboard
            if (keyboard != null) {
                (keyboard as x0.j0_2).a()
            }
            (focusManager as d0.j).a(8, true, true)
            // onSaved runs before screenState moves to nextScreen.
            onSaved.invoke()
            screen = nextScreen
        }
        screenState.value = screen
        return Unit
    }
}
