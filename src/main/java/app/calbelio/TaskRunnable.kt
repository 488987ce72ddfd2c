/*
 * Runnable that, for kind 0, sets an activity window's brightness and appends the applied value to
 * the host label.
 */
package app.calbelio

import android.app.Activity

class TaskRunnable(val target: Any, val kind: Int, val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> { val a = target as Activity; val v = arg as Float?; val lp = android.view.WindowManager.LayoutParams()
                // A null argument restores system brightness; otherwise the value is clamped, so 0
                // becomes 0.01 and 1.5 becomes 1.
                lp.copyFrom(a.window.attributes); lp.screenBrightness = if (v != null) v.coerceIn(0.01f, 1f) else android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                a.window.attributes = lp; AppContext.hostLabel = "${AppContext.hostLabel} applied; screenBrightness=${a.window.attributes.screenBrightness}" }
        }
    }
}
