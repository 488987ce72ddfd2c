/*
 * Maps a kind number to one action on a MainActivity. Most kinds flip settingsOpen or historyOpen,
 * bump a counter and call refreshVisibility. Kind 0 returns an ActivityScopeHolder on the
 * activity's lifecycleScope. Kind 2 drops the network-service registration held in Util and
 * schedules BackgroundTask, and kind 3 empties Data.entries. MainActivityTask is the Runnable that
 * kind 8 hands to runOnUiThread.
 */
package app.calbelio

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import com.calbelio.app.MainActivity

/** Callbacks bound to a [MainActivity], selected by [kind]. */
class MainActivityAction(
    @JvmField val activity: MainActivity,
    @JvmField val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        // Kind 9 equals kind 6 plus a refreshVisibility call, and every kind above 9 behaves like
        // kind 5.
        when (kind) {
            // Only kind 0 returns something other than Unit.
            0 -> return ActivityScopeHolder(activity, activity.lifecycleScope)
            1 -> {
                activity.settingsOpen.value = false
                activity.tickCount.value = activity.tickCount.value + 1
                activity.refreshVisibility()
            }
            2 -> {
                val applicationContext: Context = activity.applicationContext
                val listener = Util.registrationListener
                if (listener != null) {
                    // runCatching swallows any exception from unregisterService, so the listener
                    // and flag are reset even if unregistering fails.
                    runCatching {
                        Util.nsdManager?.unregisterService(listener)
                    }
                    Util.registrationListener = null
                    Util.serviceRegistered = false
                }
                // BackgroundTask runs 800 ms later on the main looper with the application context,
                // which outlives the activity.
                Handler(Looper.getMainLooper()).postDelayed(BackgroundTask(applicationContext, 0), 800L)
            }
            3 -> {
                // Clearing and the save call share the lock, so no other holder of the Data lock
                // sees entries between them.
                synchronized(Data) {
                    Data.entries.clear()
                    Data.saveAsync()
                }
                // The counter bump runs after the lock is released.
                activity.leftPressCount.value = activity.leftPressCount.value + 1
            }
            4 -> {
                activity.historyOpen.value = false
                activity.refreshVisibility()
            }
            5 -> {
                activity.settingsOpen.value = true
                activity.refreshVisibility()
            }
            6 -> {
                activity.historyOpen.value = true
                activity.leftPressCount.value = activity.leftPressCount.value + 1
            }
            7 -> {
                activity.lastIndex.value = activity.lastIndex.value + 1
                activity.refreshVisibility()
            }
            // Posts a MainActivityTask with kind 1, so refreshVisibility runs on the UI thread.
            8 -> activity.runOnUiThread(MainActivityTask(activity, 1))
            9 -> {
                activity.historyOpen.value = true
                activity.leftPressCount.value = activity.leftPressCount.value + 1
                activity.refreshVisibility()
            }
            else -> {
                activity.settingsOpen.value = true
                activity.refreshVisibility()
            }
        }
        return Unit
    }
}

/** Runnables bound to a [MainActivity]; kind 1 refreshes what the activity shows. */
class MainActivityTask(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        // Any kind other than 1 makes run() do nothing.
        if (kind == 1) activity.refreshVisibility()
    }
}
