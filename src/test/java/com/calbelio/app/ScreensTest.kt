/*
 * Compose UI tests of the home, settings and history screens, run through
 * createAndroidComposeRule. The rule launches MainActivity itself instead of TestApp.start(), so
 * the app's singletons are not reset here. Nodes are found by their visible text or content
 * description, and after each action the tests check AppPrefs or DebugState for the saved result.
 * Keys go straight to the activity's dispatchKeyEvent on the UI thread, and back presses go
 * through the activity's OnBackPressedDispatcher.
 */
package com.calbelio.app

import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.calbelio.AppContext
import app.calbelio.AppPrefs
import app.calbelio.DebugState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Only ACTION_DOWN is sent; in these tests that is enough for MENU to open the settings and
     * for LEFT to open the history.
     */
    private fun key(code: Int) = rule.runOnUiThread { rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) }

    @Test
    fun homeShowsTheClockAndOpensAndClosesSettings() {
        rule.onNodeWithText(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())).assertExists()
        rule.onNodeWithText("History").assertExists()
        // The settings screen is recognised by its Device ID row, which the Close button removes
        // again.
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Device ID").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithText("Device ID").assertDoesNotExist()
        rule.onNodeWithContentDescription("Settings").assertExists()
    }

    @Test
    fun settingsSaveTheNameThePasswordModeAndTheTheme() {
        key(KeyEvent.KEYCODE_MENU)
        // The name field is the only editable node at this point. The saved name is trimmed, so "
        // Living room " is stored as "Living room", and the IME action is what saves it.
        rule.onNode(hasSetTextAction()).performTextReplacement("  Living room ")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForIdle()
        assertEquals("Living room", AppPrefs.getDeviceName())
        rule.onNodeWithText("Living room").assertExists()

        // Choosing password mode adds a password field; a 3-character password is refused with the
        // message below, and nothing is stored.
        rule.onNodeWithText("Controllers must log in with a password").performScrollTo().performClick()
        rule.onNodeWithText("Password (at least 4 characters)").performTextReplacement("abc")
        rule.onNodeWithText("Set password").performScrollTo().performClick()
        rule.onNodeWithText("The password has 3 characters; it needs at least 4").assertExists()
        assertFalse(AppPrefs.hasPassword())
        // The password field is the second editable node, after the name field. Four characters is
        // the minimum, so "abcd" is accepted and switches the mode to auth.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("abcd")
        rule.onNodeWithText("Set password").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("auth", AppPrefs.getMode())
        assertTrue(AppPrefs.hasPassword())

        // Going back to public mode also removes the stored password.
        rule.onNodeWithText("Anyone on this network can cast").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("public", AppPrefs.getMode())
        assertFalse(AppPrefs.hasPassword())

        // The theme shown as Aurora is saved under the id aurora.
        rule.onNodeWithText("Aurora").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("aurora", AppPrefs.getTheme())
        rule.onNodeWithText("Theme: Aurora").assertExists()
    }

    @Test
    fun historyReplaysDeletesAndClearsAndKeysOpenAndBackCloses() {
        // The rule launched the activity, but Robolectric does not start services, so the test
        // creates the service from the intent the activity asked for. It then waits, without a
        // time limit, for the service's server.
        val intent = shadowOf(rule.activity.application).nextStartedService
        Robolectric.buildService(CalbeLioService::class.java, intent).create()
        while (AppContext.server == null) Thread.sleep(50)
        // Each history entry's label comes from the page's <title>.
        TestApp.post("/render", """{"html":"<title>First</title>one"}""")
        TestApp.post("/render", """{"html":"<title>Second</title>two"}""")

        key(KeyEvent.KEYCODE_DPAD_LEFT)
        rule.onNodeWithText("First").assertExists()
        // Replaying an entry loads its HTML unchanged and closes the history.
        rule.onNodeWithText("Second").performClick()
        rule.waitForIdle()
        assertEquals("<title>Second</title>two", DebugState.loadedHtml)
        rule.onNodeWithText("First").assertDoesNotExist()

        key(KeyEvent.KEYCODE_DPAD_LEFT)
        // Entries are listed newest first, so the last delete button removes First. Replaying
        // Second added no entry, as one entry remains for Clear all to count.
        rule.onAllNodesWithContentDescription("Delete entry").onLast().performClick()
        rule.onNodeWithText("Delete this entry?").assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("First").assertDoesNotExist()
        rule.onNodeWithText("Clear all").performClick()
        rule.onNodeWithText("Delete all 1 entries?").assertExists()
        // The dialog's confirm button has the same text as the list's Clear all, so onLast picks
        // the dialog's button.
        rule.onAllNodesWithText("Clear all").onLast().performClick()
        rule.onNodeWithText("No history yet").assertExists()

        // Back closes the history; further down, it closes the settings the same way.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("No history yet").assertDoesNotExist()
        key(KeyEvent.KEYCODE_MENU)
        rule.onNodeWithText("Device ID").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Device ID").assertDoesNotExist()
    }
}
