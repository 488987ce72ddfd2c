package app.calbelio

import androidx.activity.OnBackPressedCallback
import com.calbelio.app.MainActivity

/** BACK closes the settings or the history first; otherwise it does what BACK does without it. */
class BackPressCallback(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        when {
            activity.settingsOpen.value -> MainActivityAction(activity, 1).invoke()
            activity.historyOpen.value -> MainActivityAction(activity, 4).invoke()
            else -> {
                isEnabled = false
                activity.onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }
    }
}
