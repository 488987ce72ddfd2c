/*
 * Wraps one of two UI callbacks as a no-argument function. kind selects which one runs, and first,
 * second and third hold its inputs as untyped values that invoke casts back.
 */
package app.calbelio

import androidx.compose.runtime.MutableState

/**
 * UI callbacks for theme selection and history deletion; [kind] picks the one that runs.
 */
class ThemeUpdateAction : kotlin.jvm.functions.Function0<Unit> {
    val kind: Int
    val first: Any?
    val second: Any?
    val third: Any?

    constructor(theme: ThemeMeta, selectedTheme: MutableState<String>, status: MutableState<String?>) {
        kind = 1
        first = theme
        second = selectedTheme
        third = status
    }

    /**
     * The parameter order first, third, second differs from the field order; the values must match
     * the casts for the given kind, or invoke throws ClassCastException.
     */
    constructor(first: Any?, third: Any?, second: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.third = third
        this.second = second
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            // Kind 0 passes third as an Entry to the callback in first, then clears the state held
            // in second.
            0 -> {
                (first as (Entry) -> Unit).invoke(third as Entry)
                (second as MutableState<Any?>).value = null
            }
            // Kind 1 saves the theme, updates the selection state, posts a refresh and sets a
            // status message naming the theme; any other kind does nothing.
            1 -> {
                val theme = first as ThemeMeta
                val selectedTheme = second as MutableState<String>
                val status = third as MutableState<String>
                CastSettings.setTheme(theme.id)
                selectedTheme.value = theme.id
                val activity = appActivity
                activity?.runOnUiThread(
                    RefreshAction(2)
                )
                val context = appContext
                status.value = if (context == null) "" else context.getString(R.string.theme_applied, theme.name)
            }
        }
    }
}
