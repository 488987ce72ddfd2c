/*
 * Handles a settings edit by kind. Kind 0 trims a submitted name, then stores it under "name" and
 * calls back only when it is not blank; it always clears secondary and hides any keyboard. Kind 1
 * stores the allow_render switch, mirrors it into primary, calls back and shows the matching
 * label.
 */
package app.calbelio

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * One class backs two lambdas. Each secondary constructor fixes kind and maps its arguments onto
 * shared fields, so a field's meaning depends on kind: label is a screen for kind 0 but the
 * enabled text for kind 1.
 */
class SettingsSaveAction private constructor(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val label: String?,
    @JvmField val extra: Any?,
    @JvmField val primary: Any?,
    @JvmField val secondary: Any?,
) : (Any?) -> Any? {
    /**
     * Kind 1 fields: onSaved becomes target, enabledLabel becomes label, disabledLabel becomes
     * extra, allowRenderState becomes primary and labelState becomes secondary.
     */
    constructor(
        onSaved: () -> Any?,
        enabledLabel: String,
        disabledLabel: String,
        allowRenderState: MutableState<Boolean>,
        labelState: MutableState<String>,
    ) : this(1, onSaved, enabledLabel, disabledLabel, allowRenderState, labelState)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val trimmed = (value as String).trim()
                // Input "  Bob " saves "Bob", while input of only spaces trims to empty and skips
                // the save and the callback.
                if (trimmed.length > 0) {
                    Settings.sp.edit().putString("name", trimmed).apply()
                    (primary as MutableState<Any?>).value = trimmed
                    (target as () -> Any?).invoke()
                }
                (secondary as MutableState<Any?>).value = false
                val keyboard = extra as SoftwareKeyboardController?
                if (keyboard != null) {
                    keyboard.hide()
                }
                return Unit
            }
            1 -> {
                val enabled = value as Boolean
                Settings.sp.edit().putBoolean("allow_render", enabled).apply()
                (primary as MutableState<Any?>).value = enabled
                (target as () -> Any?).invoke()
                (secondary as MutableState<Any?>).value = if (enabled) label else extra as String?
                return Unit
            }
            else -> {
                // Unreachable, since both public constructors fix kind at 0 or 1 and the primary
                // constructor is private.
                return Unit
            }
        }
    }

    /**
     * Kind 0 fields: onSaved becomes target, screen becomes label, keyboard becomes extra,
     * screenState becomes primary and editingState becomes secondary.
     */
    constructor(
        screen: String,
        onSaved: () -> Any?,
        keyboard: SoftwareKeyboardController?,
        screenState: MutableState<String>,
        editingState: MutableState<Boolean>,
    ) : this(0, onSaved, screen, keyboard, screenState, editingState)
}
