package app.calbelio

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/** Focus properties block that links [requester]; [mode] 0 sets one link, any other value the other. */
class FocusPropertiesBlock(
    @JvmField val requester: FocusRequester,
    @JvmField val mode: Int
) : (FocusProperties) -> Unit {
    /**
     * Only mode 0 is singled out, so every nonzero mode takes the same branch.
     */
    override fun invoke(properties: FocusProperties) {
        when (mode) {
            0 -> properties.b(requester)
            else -> properties.d(requester)
        }
    }
}
