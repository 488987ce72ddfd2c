package app.calbelio

/**
 * One class backs three lambdas. Each secondary constructor fixes kind and maps its arguments onto
 * shared fields, so a field's meaning depends on kind: label is a screen for kind 0 but a name for
 * kind 2.
 */
class SettingsSaveAction private constructor(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val label: String?,
    @JvmField val extra: Any?,
    @JvmField val primary: Any?,
    @JvmField val secondary: Any?,
) : (Any?) -> Any? {
    constructor(
        onSaved: () -> Any?,
        enabledLabel: String,
        disabledLabel: String,
        allowRenderState: M.b0_2<Boolean>,
        labelState: M.b0_2<String>,
    ) : this(1, onSaved, enabledLabel, disabledLabel, allowRenderState, labelState)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val trimmed = Y3.o_2.d1(value as String).toString()
                // An empty result leaves the stored name and the screen unchanged. Editing still
                // ends and the keyboard call still runs.
                if (trimmed.length > 0) {
                    Settings.sp.edit().putString("name", trimmed).apply()
                    (primary as M.b0_2<Any?>).value = label
                    (target as () -> Any?).invoke()
                }
                (secondary as M.b0_2<Any?>).value = false
                val keyboard = extra as x0.M0_2?
                if (keyboard != null) {
                    (keyboard as x0.j0_2).a()
                }
                return Unit
            }
            1 -> {
                val enabled = value as Boolean
                // The persisted flag, its state and onSaved come first; the label then shows
                // enabled text when on and disabled text from extra when off.
                Settings.sp.edit().putBoolean("allow_render", enabled).apply()
                (primary as M.b0_2<Any?>).value = enabled
                (target as () -> Any?).invoke()
                (secondary as M.b0_2<Any?>).value = if (enabled) label else extra as String?
                return Unit
            }
            else -> {
                val pipeline = value as h2.e_2<Any, Any>
                // The last interceptor argument is always null here.
                val interceptor = L1.j(
                    extra as L1.N_2,
                    label,
                    primary as L1.K_2,
                    secondary as Function3<*, *, *, *>,
                    null,
                )
                pipeline.n(target as h2.h_2, interceptor)
                return Unit
            }
        }
    }

    constructor(
        phase: h2.h_2,
        owner: L1.N_2,
        name: String,
        handler: L1.K_2,
        block: Function3<*, *, *, *>,
    ) : this(2, phase, name, owner, handler, block)

    constructor(
        screen: String,
        onSaved: () -> Any?,
        keyboard: x0.M0_2?,
        screenState: M.b0_2<String>,
        editingState: M.b0_2<Boolean>,
    ) : this(0, onSaved, screen, keyboard, screenState, editingState)
}
