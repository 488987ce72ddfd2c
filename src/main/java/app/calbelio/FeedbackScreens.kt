/*
 * Compose UI for the update flow, driven by an UpdateManager passed in by the caller. FeedbackForm
 * is an inline row showing the installed version and one button whose label and click follow
 * controller.state. FeedbackPanel is a full-screen overlay drawn only while controller.busy is
 * true and the state carries a manifest. Both read the state on each composition and send clicks
 * back to the controller through startInstall, checkForUpdate, openInstallSettings or
 * dismissUpdate. ToggleButton and TextButton are clickable boxes that track their own focus to
 * draw the accent background and border.
 */
package app.calbelio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object FeedbackScreens {
  /**
   * Shared palette for both screens; failure text in FeedbackPanel uses its own literal color
   * instead of ErrorColor.
   */
  val PrimaryColor = Color(0xFF151A21)
  val BodyColor = Color(0xFFE6EAF0)
  val TitleColor = Color(0xFF8A939E)
  val AccentColor = Color(0xFF20262F)
  val DisabledColor = Color(0xFF232A33)
  val ErrorColor = Color(0xFFE5B567)

  @Composable
  fun FeedbackForm(
    controller: UpdateManager,
    onMessage: (String) -> Unit
  ) {
    val ctx = LocalContext.current
    val state = controller.state.value
    // Remembered with no keys, so it is built once while this call stays composed, as name then
    // code, e.g. "1.4 (14)".
    val versionLabel = remember { "${AppInfo.versionName(ctx)} (${AppInfo.versionCode(ctx)})" }

    Row(Modifier.padding(vertical = 2.dp)) {
      Text(
          stringResource(R.string.feedback_title),
          modifier = Modifier.widthIn(min = 56.dp),
          color = TitleColor,
          fontSize = 13.sp
      )
      Text(
          versionLabel,
          color = BodyColor,
          fontSize = 13.sp
      )
    }

    Spacer(Modifier.height(10.dp))

    // UpdateNeedsPermission and UpdateFailed show action labels, not status text; any state not
    // listed falls back to the check-for-updates label.
    val label = when (state) {
      is UpdateChecking -> stringResource(R.string.feedback_checking)
      is UpdateUpToDate -> stringResource(R.string.feedback_up_to_date)
      is UpdateAvailable -> stringResource(R.string.feedback_update_available, state.manifest.versionName)
      is UpdateDownloading -> stringResource(R.string.feedback_downloading, state.progress)
      is UpdateNeedsPermission -> stringResource(R.string.btn_open_settings)
      is UpdateFailed -> stringResource(R.string.btn_retry)
      else -> stringResource(R.string.feedback_check_updates)
    }

    // Disabled only while a check is running, which keeps repeated taps from starting overlapping
    // checks.
    TextButton(
        text = label,
        enabled = state !is UpdateChecking,
        onClick = {
          if (state is UpdateAvailable) {
            // Only UpdateAvailable installs directly; every other state runs a non-silent check,
            // and its message goes to onMessage.
            controller.startInstall(state.manifest)
          } else {
            controller.checkForUpdate(silent = false) { msg -> onMessage(msg) }
          }
        }
    )
  }

  @Composable
  fun ToggleButton(
      text: String,
      filled: Boolean,
      autoFocus: Boolean,
      enabled: Boolean = true,
      onClick: () -> Unit
  ) {
    // Focus is tracked per button and only drives the look; the click handling does not read it.
    var hasFocus by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // The Unit key runs this once when the button enters composition, so turning autoFocus on
    // later does not request focus.
    LaunchedEffect(Unit) {
      if (autoFocus) focus.requestFocus()
    }

    val shape = RoundedCornerShape(10.dp)
    // focusRequester and onFocusChanged sit before clickable, so they attach to the focus target
    // that clickable adds. Padding comes last, so it insets only the text inside the background
    // and border.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .widthIn(min = 120.dp)
            .focusRequester(focus)
            .onFocusChanged { hasFocus = it.isFocused }
            .background(
                color = if (filled) Color(0xFF3E7BFA) else (if (hasFocus) AccentColor else DisabledColor),
                shape = shape
            )
            .border(
                width = if (hasFocus) 2.dp else 0.dp,
                color = if (hasFocus) FocusBorderColor else Color.Transparent,
                shape = shape
            )
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
      Text(
          text,
          color = if (enabled) BodyColor else TitleColor,
          fontSize = 15.sp,
          fontWeight = FontWeight.Medium
      )
    }
  }

  @Composable
  fun TextButton(
      text: String,
      enabled: Boolean,
      onClick: () -> Unit
  ) {
    var hasFocus by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // Same modifier order as ToggleButton, but with no FocusRequester, so this button never takes
    // focus by itself.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (hasFocus) AccentColor else Color.Transparent,
                shape = shape
            )
            .border(
                width = if (hasFocus) 2.dp else 0.dp,
                color = if (hasFocus) FocusBorderColor else Color.Transparent,
                shape = shape
            )
            .onFocusChanged { hasFocus = it.isFocused }
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
      Text(
          text,
          color = BodyColor,
          fontSize = 14.sp,
          fontWeight = FontWeight.Medium
      )
    }
  }

  @Composable
  fun FeedbackPanel(
    controller: UpdateManager
  ) {
    // Nothing is drawn while the controller is not busy, whatever the state.
    val busy by controller.busy
    if (!busy) return

    val ctx = LocalContext.current
    val state = controller.state.value
    // States with no manifest, and an UpdateFailed whose manifest is null, draw nothing even while
    // busy.
    val manifest: ManifestData = when (state) {
      is UpdateAvailable -> state.manifest
      is UpdateDownloading -> state.manifest
      is UpdateNeedsPermission -> state.manifest
      is UpdateFailed -> state.manifest ?: return
      else -> return
    }
    // The mandatory flag is read only from UpdateAvailable. Once the state moves to downloading,
    // permission or failure, it is false and the dismiss button says later instead of exit.
    val mandatory = (state as? UpdateAvailable)?.mandatory == true

    // Only the version name is shown here, with no code, and it is compared with
    // manifest.versionName in the subtitle.
    val versionLabel = remember { AppInfo.versionName(ctx) }

    // A full-size translucent backdrop lies behind the dialog card and centers it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000)),
        contentAlignment = Alignment.Center
    ) {
      // The first padding is the outer margin around the card, and the second is the inner spacing
      // inside the rounded background.
      Column(
          modifier = Modifier
              .widthIn(max = 560.dp)
              .padding(24.dp)
              .background(
                  color = PrimaryColor,
                  shape = RoundedCornerShape(16.dp)
              )
              .padding(22.dp)
      ) {
        Text(
            stringResource(R.string.update_available, manifest.versionName),
            color = BodyColor,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.update_compare, versionLabel, manifest.versionName),
            color = TitleColor,
            fontSize = 13.sp
        )

        // Notes appear only when not blank, in a fixed 112dp box that scrolls, so long notes never
        // push the buttons off screen.
        if (!manifest.notes.isNullOrBlank()) {
          Spacer(Modifier.height(12.dp))
          Column(
              modifier = Modifier
                  .fillMaxWidth()
                  .height(112.dp)
                  .verticalScroll(rememberScrollState())
          ) {
            // release notes are cut to 1200 characters
            Text(
                manifest.notes.orEmpty().take(1200),
                color = BodyColor,
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
          }
        }

        when (state) {
          is UpdateDownloading -> {
            Spacer(Modifier.height(16.dp))
            // progress is read as a percent, e.g. 45 becomes 0.45 of the bar.
            LinearProgressIndicator(
                progress = {
                  state.progress / 100f
                },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.feedback_downloading, state.progress),
                color = TitleColor,
                fontSize = 13.sp
            )
          }
          is UpdateNeedsPermission -> {
            Spacer(Modifier.height(14.dp))
            Text(
                stringResource(R.string.update_need_permission),
                color = ErrorColor,
                fontSize = 13.sp
            )
          }
          is UpdateFailed -> {
            Spacer(Modifier.height(14.dp))
            Text(
                state.message,
                color = Color(0xFFE58C8C),
                fontSize = 13.sp
            )
          }
          else -> Unit
        }

        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
          // The dismiss button is hidden while downloading, so a download in progress cannot be
          // dismissed from here. When shown, it takes initial focus, and its click always calls
          // dismissUpdate, even for mandatory updates.
          if (state !is UpdateDownloading) {
            ToggleButton(
                text = stringResource(
                    if (mandatory) R.string.btn_exit else R.string.btn_later
                ),
                filled = false,
                autoFocus = true,
                onClick = { controller.dismissUpdate() }
            )
          }
          // Update and retry start the download again; open-settings opens the install permission.
          ToggleButton(
              text = when (state) {
                is UpdateNeedsPermission -> stringResource(R.string.btn_open_settings)
                is UpdateDownloading -> stringResource(R.string.feedback_downloading, state.progress)
                is UpdateFailed -> stringResource(R.string.btn_retry)
                else -> stringResource(R.string.btn_update)
              },
              filled = true,
              autoFocus = false,
              enabled = state !is UpdateDownloading,
              onClick = {
                if (state is UpdateNeedsPermission) controller.openInstallSettings(manifest)
                else controller.startInstall(manifest)
              }
          )
        }
      }
    }
  }
}
