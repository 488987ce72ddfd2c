/*
 * Builds the account settings screen and the small styled pieces it is made of. These pieces are
 * shared colors, a single-line input, a label/value header row, titled card sections, a
 * highlightable choice row and a toggle row. AccountDialog reads its starting values from
 * AppSettings once and keeps them in remembered state objects. It passes that state down to the
 * per-topic section composables and shows at the bottom whatever message any section writes into
 * the shared status state. Focus and the soft keyboard follow flags in that state: a one-shot flag
 * focuses the code field, choosing auth focuses its row and shows the keyboard, and leaving
 * composition hides the keyboard.
 */
package app.calbelio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Screen background, and the switch thumb when a FocusableInputField is on.
 */
val BackgroundColor = Color(0xFF0B0E12)

/**
 * Fill of each Section card and of the close button circle, and the switch track when off.
 */
val SurfaceColor = Color(0xFF151A21)

/**
 * Main text color for headers, field input and row titles.
 */
val TextColor = Color(0xFFE6EAF0)

/**
 * Secondary text color for section titles, subtitles and the switch thumb when off.
 */
val HintColor = Color(0xFF8A939E)

/**
 * Row background used by FocusableInputField only while that row holds focus.
 */
val FocusedColor = Color(0xFF20262F)

/**
 * Single-line field whose keyboard shows a Done action, and pressing it calls onDone with the
 * value passed into this composition. Because the caller owns value and updates it through
 * onValueChange, that is the latest text. Password mode only masks what is drawn; onValueChange
 * and onDone still get the plain text. modifier has no default, and fillMaxWidth is added after
 * it.
 */
@Composable
fun AuthTextField(
    value: String,
    placeholder: String,
    onDone: (String) -> Unit = {},
    onValueChange: (String) -> Unit,
    isPassword: Boolean = false,
    modifier: Modifier
) {
    // Focused and unfocused containers share one fill, so focus shows only through the accent
    // indicator line, which is transparent when unfocused.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone(value) }),
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedTextColor = TextColor,
            unfocusedTextColor = TextColor,
            focusedContainerColor = Color(0xFF202730),
            unfocusedContainerColor = Color(0xFF202730),
            cursorColor = AccentColor,
            focusedIndicatorColor = AccentColor,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
}

/**
 * Label/value line; the title's 56dp minimum width lines up the subtitles of stacked headers whose
 * titles are short, while a longer title pushes its subtitle right.
 */
@Composable
fun SectionHeader(title: String, subtitle: String) {
    Row(modifier = Modifier.padding(vertical = 2.dp)) {
        Text(title, modifier = Modifier.widthIn(min = 56.dp), color = HintColor, fontSize = 13.sp)
        Text(subtitle, color = TextColor, fontSize = 13.sp)
    }
}

/**
 * Card with a small title above caller content.
 */
@Composable
fun Section(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SurfaceColor, RoundedCornerShape(14.dp))
            .padding(16.dp)
    ) {
        Text(title, color = HintColor, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(10.dp))
        content()
        Spacer(Modifier.height(4.dp))
    }
    // This spacer sits outside the Column, so it adds a gap below each card instead of padding
    // inside its background.
    Spacer(Modifier.height(14.dp))
}

/**
 * Full-screen settings view; onClose runs from the close button, while onChanged and update are
 * handed on to the sections that use them.
 */
@Composable
fun AccountDialog(
    onClose: () -> Unit,
    onChanged: () -> Unit,
    update: UpdateManager
) {
    // State is seeded from AppSettings only on first composition; later changes made outside this
    // screen are not picked up while it stays composed.
    val deviceName = remember { mutableStateOf(AppSettings.getDeviceName()) }
    val mode = remember { mutableStateOf(AppSettings.getMode()) }
    val selectedTheme = remember { mutableStateOf(AppSettings.getTheme()) }
    val account = remember { mutableStateOf(AppSettings.getAccount()) }
    // True on open when the stored mode is "auth", which also sets off the auth focus effect below
    // straight away.
    val authSelected = remember { mutableStateOf(AppSettings.getMode() == "auth") }
    val code = remember { mutableStateOf("") }
    val pendingLogin = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val nameEditing = remember { mutableStateOf(false) }
    val nameFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }
    val authFocus = remember { FocusRequester() }
    // One-shot request: set to true by a section, cleared by the effect once focus has moved.
    val focusCode = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Strings are looked up here and passed down, so the sections receive plain text.
    val nameHint = stringResource(2131624136)
    val localTitle = stringResource(2131624125)
    val localSubtitle = stringResource(2131624124)
    val authTitle = stringResource(2131624138)
    val authSubtitle = stringResource(2131624140)
    val loginHint = stringResource(2131624144)
    val loginLabel = stringResource(2131624142)
    val sessionLabel = stringResource(2131624153)

    // Hides the keyboard when the screen leaves composition, since the auth effect may have shown
    // it.
    DisposableEffect(Unit) {
        onDispose { keyboardController?.hide() }
    }

    // Moves focus to the code field once requested.
    LaunchedEffect(focusCode.value) {
        if (focusCode.value) {
            codeFocus.requestFocus()
            // Clearing the flag restarts the effect with false, which does nothing, so a later
            // true triggers a new focus request.
            focusCode.value = false
        }
    }

    // Runs on each change of authSelected; switching to false neither clears focus nor hides the
    // keyboard.
    LaunchedEffect(authSelected.value) {
        if (authSelected.value) {
            authFocus.requestFocus()
            keyboardController?.show()
        }
    }

    // Insets are applied before scrolling, so content stays clear of the top and side system
    // areas; the bottom inset is not applied, and the trailing 40dp spacer leaves room at the end.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundColor)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top))
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(2131623970),
                color = TextColor,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Weighted spacer takes the spare width, pushing the close button to the right edge.
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(SurfaceColor, CircleShape)
                    .clickable { onClose() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = stringResource(2131623984),
                    modifier = Modifier.size(22.dp),
                    tint = TextColor
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        // Every section that takes status can post a message, and the last one written is shown
        // below the sections.
        Section(stringResource(2131624132)) {
            DeviceNameSection(nameFocus, nameHint, onChanged, keyboardController, nameEditing, deviceName, status)
        }
        Section(stringResource(2131624123)) {
            AuthSection(
                onChanged, localTitle, localSubtitle, authTitle, authSubtitle, authFocus, codeFocus, loginHint,
                keyboardController, focusManager, loginLabel, account, status, authSelected, pendingLogin,
                focusCode, mode, code
            )
        }
        Section(stringResource(2131624147)) {
            ThemeSection(selectedTheme, status)
        }
        // Combines the remembered mode with a fresh hasSession() call on each recomposition, so
        // the section appears only when both hold.
        if (mode.value == "auth" && AppSettings.hasSession()) {
            Section(stringResource(2131624154)) {
                SessionSection(sessionLabel, status)
            }
        }
        Section(stringResource(2131624128)) {
            AboutSection()
        }
        Section(stringResource(2131624122)) {
            UpdateSection(update, status)
        }
        // Copied to a local so the null check smart-casts for Text.
        val message = status.value
        if (message != null) {
            Spacer(Modifier.height(12.dp))
            Text(message, color = AccentColor, fontSize = 14.sp)
        }
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Choice row: when selected it gets a tinted background, an accent bold title and a trailing dot;
 * the whole row is the click target.
 */
@Composable
fun SelectableItem(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) Color(0xFF1B2A24) else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = if (selected) AccentColor else TextColor,
                fontSize = 16.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
            Text(subtitle, color = HintColor, fontSize = 12.sp)
        }
        if (selected) {
            Box(Modifier.size(12.dp).background(AccentColor, CircleShape))
        }
    }
}

/**
 * Toggle row where a click anywhere calls onCheckedChange with the opposite of checked. The Switch
 * gets a null handler, so it only shows the state and does not form a second click target. The row
 * draws an accent border and background while focused. An optional FocusRequester lets a caller
 * move focus here, as AccountDialog does with authFocus.
 */
@Composable
fun FocusableInputField(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    focusRequester: FocusRequester? = null
) {
    // Local only and written by onFocusChanged; it starts false on each new composition.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (focused) FocusedColor else Color.Transparent)
            .border(if (focused) 2.dp else 0.dp, if (focused) AccentColor else Color.Transparent, shape)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = TextColor, fontSize = 15.sp)
            Text(subtitle, color = HintColor, fontSize = 12.sp)
        }
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = BackgroundColor,
                checkedTrackColor = AccentColor,
                checkedBorderColor = Color.Transparent,
                uncheckedThumbColor = HintColor,
                uncheckedTrackColor = SurfaceColor,
                uncheckedBorderColor = Color(0xFF2A313B)
            )
        )
    }
}
