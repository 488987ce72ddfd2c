package app.calbelio

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Looper
import android.util.LongSparseArray

import androidx.profileinstaller.ProfileInstallerInitializer

import java.util.Random

/**
 * Dispatches on kind, and target and arg are cast to the types that kind expects, so a mismatched
 * pair throws ClassCastException.
 */
class TaskRunnable(val target: Any, val kind: Int, val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> { val a = target as Activity; val v = arg as Float?; val lp = android.view.WindowManager.LayoutParams()
                // A null arg removes the brightness override. Any other value is clamped, so 0
                // becomes 0.01 and 3 becomes 1.
                lp.copyFrom(a.window.attributes); lp.screenBrightness = if (v != null) v.coerceIn(0.01f, 1f) else android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                a.window.attributes = lp; AppContext.hostLabel = "${AppContext.hostLabel} applied; screenBrightness=${a.window.attributes.screenBrightness}" }
            1 -> (target as typeface.TypefaceCallback).onTypefaceReady(arg as Typeface)
            2 -> cache.CacheFlusher.flush((target as cache.CacheOwner), arg as LongSparseArray<*>)
            3 -> { val s = target as backnav.BaseActivity; val tx = arg as backnav.BackDispatcher; val e = backnav.BackInvokerObserver(tx, s); s.registry.addObserver(e) }
            4 -> (target as controller.Controller).accept(arg as messages.Message)
            else -> { target as ProfileInstallerInitializer; val ctx = arg as Context
                // On P and later the main-looper handler is created through
                // AsyncHandlers.createAsync.
                val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) asynchandler.AsyncHandlers.createAsync(Looper.getMainLooper()) else android.os.Handler(Looper.getMainLooper())
                // maxOf(1000, 1) is 1000, so the delay falls between 5000 and 5999 ms.
                val delay = (5000 + Random().nextInt(maxOf(1000, 1))).toLong()
                handler.postDelayed(BackgroundTask(ctx, 1), delay) }
        }
    }
}
