package app.calbelio

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbelio.app.R

// The cards of the settings dialog (AccountDialog). They share one status line, [status].

/** The device name: saved on Done, which also re-advertises the device. */
@Suppress("UNCHECKED_CAST")
@Composable
fun DeviceNameSection(
    focus: FocusRequester,
    hint: String,
    onChanged: () -> Unit,
    keyboard: SoftwareKeyboardController?,
    editing: MutableState<Boolean>,
    deviceName: MutableState<String>,
    status: MutableState<String?>,
) {
    LaunchedEffect(editing.value, DelayedResetCoroutine(keyboard, focus, editing))
    AuthTextField(
        value = deviceName.value,
        placeholder = hint,
        onDone = SettingsSaveAction(deviceName.value, onChanged, keyboard, deviceName, editing) as (String) -> Unit,
        onValueChange = DispatchFunction3(deviceName, 1, status) as (String) -> Unit,
        modifier = Modifier.focusRequester(focus).onFocusChanged { if (it.isFocused) editing.value = true },
    )
}

/**
 * Access: public, or password mode with a password of at least 4 characters; turning password
 * mode off clears the password and every token. Also the allow-render switch.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun AuthSection(
    onChanged: () -> Unit,
    localTitle: String,
    localSubtitle: String,
    authTitle: String,
    authSubtitle: String,
    authFocus: FocusRequester,
    codeFocus: FocusRequester,
    loginHint: String,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    loginLabel: String,
    account: MutableState<String>,
    status: MutableState<String?>,
    authSelected: MutableState<Boolean>,
    pendingLogin: MutableState<String?>,
    focusCode: MutableState<Boolean>,
    mode: MutableState<String>,
    code: MutableState<String>,
) {
    // account is the card's screen: "public", "password" while a password is entered, "auth" once saved.
    val modeSwitch = remember {
        ModeSwitchHandler(
            "password", onChanged, "public", authSelected, pendingLogin,
            focusCode as MutableState<Boolean?>, account, mode, code,
        )
    }
    SelectableItem(localTitle, localSubtitle, !authSelected.value) { if (authSelected.value) modeSwitch(false) }
    FocusableInputField(authTitle, authSubtitle, authSelected.value, modeSwitch, authFocus)
    if (authSelected.value && account.value == "password") {
        AuthTextField(
            value = code.value,
            placeholder = loginHint,
            onValueChange = { code.value = it },
            isPassword = true,
            modifier = Modifier.focusRequester(codeFocus),
        )
        pendingLogin.value?.let { Text(it, color = Color(0xFFE58C8C), fontSize = 13.sp) }
        FeedbackScreens.TextButton(
            loginLabel,
            true,
            AuthModeAction("password", keyboard, focusManager, onChanged, "auth", code, pendingLogin, account, mode) as () -> Unit,
        )
    }
    Spacer(Modifier.height(8.dp))
    val allowRender = remember { mutableStateOf(AppPrefs.isRenderAllowed()) }
    FocusableInputField(
        stringResource(R.string.allow_render),
        stringResource(R.string.allow_render_subtitle),
        allowRender.value,
        SettingsSaveAction(
            onChanged, stringResource(R.string.allow_render_on), stringResource(R.string.allow_render_off),
            allowRender, status as MutableState<String>,
        ) as (Boolean) -> Unit,
    )
}

/** The theme picker. */
@Composable
fun ThemeSection(selectedTheme: MutableState<String>, status: MutableState<String?>) {
    for (theme in ThemeStore.builtinThemes()) {
        SelectableItem(theme.name, theme.id, selectedTheme.value == theme.id) { ThemeUpdateAction(theme, selectedTheme, status).invoke() }
    }
}

/** Signs out every controller by dropping all saved tokens. */
@Composable
fun SessionSection(label: String, status: MutableState<String?>) {
    val done = stringResource(R.string.sessions_cleared)
    FeedbackScreens.TextButton(label, true) {
        AppContext.saveTokens(mutableMapOf())
        status.value = done
    }
}

@Composable
fun AboutSection() {
    SectionHeader(stringResource(R.string.device_id), AppPrefs.getOrCreateDeviceId())
    // cachedAddress is used when present; otherwise the address is resolved on this composition.
    SectionHeader(stringResource(R.string.listening), "${NetworkAddressProvider.cachedAddress ?: NetworkAddressProvider.resolveAddress()}:${AppContext.port}")
    val touch = stringResource(if (AppContext.hasTouchscreen()) R.string.screen_touch else R.string.screen_view)
    SectionHeader(stringResource(R.string.device), "${AppContext.deviceClass()} · ${stringResource(R.string.touchscreen)}:$touch")
}

@Composable
fun UpdateSection(update: UpdateManager, status: MutableState<String?>) {
    FeedbackScreens.FeedbackForm(update) { status.value = it }
}
