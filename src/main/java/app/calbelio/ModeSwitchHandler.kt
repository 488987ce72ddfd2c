/*
 * Applies an on/off switch to shared Compose state and stores the resulting text in modeState.
 */
package app.calbelio

import androidx.compose.runtime.MutableState

class ModeSwitchHandler(val savedValue: String, val onDisabled: () -> Unit, val fallbackValue: String, val enabledState: MutableState<Boolean>, val passwordState: MutableState<String?>, val visibleState: MutableState<Boolean?>, val modeState: MutableState<String>, val publicModeState: MutableState<String>, val hintState: MutableState<String>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Turning it on clears the password, makes the field visible, and yields savedValue.
        // Turning it off wipes the stored tokens and password keys, stores mode "public", clears
        // the hint, calls onDisabled, and yields fallbackValue.
        val result = if (enabled) {
            enabledState.value = true
            passwordState.value = null
            visibleState.value = true
            savedValue
        } else {
            AppContext.saveTokens(mutableMapOf())
            // The two edits are applied in order: the password keys are removed first, then mode
            // is written.
            CastSettings.sp.edit().remove("pwd").remove("pwd_hash").remove("pwd_salt").apply()
            CastSettings.sp.edit().putString("mode", "public").apply()
            publicModeState.value = "public"
            enabledState.value = false
            hintState.value = ""
            passwordState.value = null
            onDisabled()
            fallbackValue
        }
        modeState.value = result
    }
}
