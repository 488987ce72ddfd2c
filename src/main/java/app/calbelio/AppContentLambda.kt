/*
 * Chooses one of three nested root composables by caseIndex and runs it on the composer it is
 * given. Kind 0 wraps a dark Material theme around a full-size Surface, which holds the content.
 * Kind 1 starts at the Surface, and any other kind draws the content alone. The content reads
 * MainActivity state and starts two effects. It picks between the account dialog, the history
 * screen, a black backdrop for an HTML theme, and the home screen, then draws the feedback panel
 * above them.
 */
package app.calbelio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import com.calbelio.app.MainActivity

class AppContentLambda(val activity: MainActivity, val caseIndex: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // For example, caseIndex 0 runs ThemedRoot → RootSurface → RootContent, 1 runs RootSurface
        // → RootContent, and 7 runs RootContent only.
        val body: @Composable () -> Unit = when (caseIndex) {
            0 -> { { ThemedRoot() } }
            1 -> { { RootSurface() } }
            else -> { { RootContent() } }
        }
        // A composable lambda is compiled to (Composer, Int) -> Unit, so it runs on the caller's composer.
        @Suppress("UNCHECKED_CAST")
        (body as (Composer, Int) -> Unit).invoke(composer, changed)
    }

    @Composable
    private fun ThemedRoot() {
        // Background and surface are both black, so the full-size Surface inside paints the whole
        // screen black behind the content.
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = AccentColor,
                onPrimary = Color(0xFF0B0E12),
                background = Color.Black,
                surface = Color.Black,
            ),
        ) {
            RootSurface()
        }
    }

    @Composable
    private fun RootSurface() {
        Surface(modifier = Modifier.fillMaxSize()) {
            RootContent()
        }
    }

    @Composable
    private fun RootContent() {
        Box(modifier = Modifier.fillMaxSize()) {
            // These values are read and thrown away. For Compose state, a read during composition
            // makes this scope recompose when the value changes.
            activity.tickCount.value
            activity.leftPressCount.value
            activity.lastIndex.value
            // The key is Unit, so the effect starts once when RootContent enters composition.
            // remember(activity) keeps the same coroutine object across recompositions.
            LaunchedEffect(Unit, remember(activity) { DelayedShowCoroutine(activity) })

            // An open settings dialog wins over everything else. The lock and history flags are
            // only looked at when settings are closed.
            if (activity.settingsOpen.value) {
                AccountDialog(
                    remember(activity) { MainActivityAction(activity, 1) as () -> Unit },
                    remember(activity) { MainActivityAction(activity, 2) as () -> Unit },
                    activity.uiState,
                )
            } else if (!activity.isLocked.value) {
                if (activity.historyOpen.value) {
                    PickerItems.load()
                    // The entries are copied while holding the PickerItems monitor, so
                    // HistoryScreen gets its own list that no other thread is changing.
                    val items = synchronized(PickerItems) { PickerItems.entries.toList() }
                    HistoryScreen(
                        items,
                        remember(activity) { ActivityItemAction(activity, 0) },
                        remember(activity) { ActivityItemAction(activity, 1) },
                        remember(activity) { MainActivityAction(activity, 3) as () -> Unit },
                        remember(activity) { MainActivityAction(activity, 4) as () -> Unit },
                    )
                } else {
                    val kind = CastSettings.getTheme()
                    // A theme other than "native" that has stored HTML gets the backdrop.
                    // "native", or a theme with no HTML, falls through to HomeScreen.
                    if (kind != "native" && ThemeStore.loadThemeHtml(kind) != null) {
                        // A registered player draws itself; only a black backdrop is needed here.
                        Box(Modifier.fillMaxSize().background(Color.Black, RectangleShape))
                    } else {
                        HomeScreen(
                            remember(activity) { MainActivityAction(activity, 5) as () -> Unit },
                            remember(activity) { MainActivityAction(activity, 6) as () -> Unit },
                        )
                    }
                }
            }

            // busy is read outside the screen branches, so the overlay effect is keyed the same
            // way whichever screen is shown.
            val active = activity.uiState.busy.value
            // The overlay effect restarts whenever uiState.busy changes.
            LaunchedEffect(active, remember(activity) { OverlayEffect(activity) })
            // It is drawn last in the Box, so the feedback panel stacks on top of whichever screen
            // was chosen above.
            FeedbackScreens.FeedbackPanel(activity.uiState)
        }
    }
}

/** The activity's Compose root: AppContentLambda kind 0 on the current composer. */
@Composable
fun AppContent(activity: MainActivity) {
    AppContentLambda(activity, 0).invoke(currentComposer, 0)
}
