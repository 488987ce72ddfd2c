/*
 * Draws a history screen with Jetpack Compose. It shows a header with a clear-all button and a
 * back button, then either a lazy list of entry rows or placeholder text when there are none.
 * HistoryScreen holds the screen state and passes callbacks down, so a row's delete button only
 * records the entry instead of deleting it. ConfirmationSheet then calls the caller's onDelete or
 * onClear on confirm, and its dismiss path only resets that state. Focus is steered for key
 * navigation: each row and its delete button are linked left and right by paired FocusRequesters,
 * and effects move focus to the first row, the back button or a sheet's cancel chip.
 */
package app.calbelio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared palette for these components; they swap surfaceColor for focusedSurfaceColor while they
 * hold focus, and dangerColor marks delete actions.
 */
val accentColor = Color(0xFFE6EAF0)
val mutedColor = Color(0xFF8A939E)
val surfaceColor = Color(0xFF151A21)
val focusedSurfaceColor = Color(0xFF20262F)
val dangerColor = Color(0xFFFF6B6B)
const val NONE = 0

// Text button that opens the clear-history confirmation; highlighted while focused
@Composable
fun ToggleIconButton(onClick: () -> Unit) {
    // pressed is set only from onFocusChanged, so it tracks focus rather than touch presses; it
    // drives the background, border and text color together.
    var pressed by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = Modifier
            .clip(shape)
            .background(if (pressed) focusedSurfaceColor else surfaceColor)
            .border(
                if (pressed) 2.dp else 0.dp,
                if (pressed) focusBorderColor else Color.Transparent,
                shape
            )
            .onFocusChanged { pressed = it.isFocused }
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            text = stringResource(2131623965),
            color = if (pressed) accentColor else mutedColor,
            fontSize = 13.sp
        )
    }
}

// Round back button
@Composable
fun ActionIconButton(
    onClick: () -> Unit,
    focusRequester: FocusRequester?
) {
    // hovered is likewise set only by focus changes, not by pointer hover.
    var hovered by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (hovered) focusedSurfaceColor else surfaceColor)
            .border(
                if (hovered) 2.dp else 0.dp,
                if (hovered) focusBorderColor else Color.Transparent,
                CircleShape
            )
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { hovered = it.isFocused }
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(2131623983),
            modifier = Modifier.size(22.dp),
            tint = accentColor
        )
    }
}

// Full-screen dimmed overlay with a centered confirmation card; tapping outside dismisses it
@Composable
fun ConfirmationSheet(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered so the same requester survives recomposition and the effect below targets the
    // cancel chip actually on screen.
    val cancelFocusRequester = remember { FocusRequester() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .clickable { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(400.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(surfaceColor)
                // Taps on the card are taken here, so only taps outside it dismiss the sheet.
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = accentColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = message,
                color = mutedColor,
                fontSize = 13.sp,
                maxLines = 1
            )
            Spacer(Modifier.height(20.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The cancel chip takes the remembered requester so the effect below can focus it;
                // it calls onDismiss, the same callback as a tap on the backdrop.
                TextChip(
                    text = stringResource(2131623964),
                    color = accentColor,
                    focusRequester = cancelFocusRequester,
                    selected = false,
                    onClick = onDismiss
                )
                // selected = true makes TextChip draw this chip in the danger scheme; with no
                // requester it gains focus only by navigation or touch.
                TextChip(
                    text = confirmLabel,
                    color = dangerColor,
                    selected = true,
                    onClick = onConfirm
                )
            }
        }
        // Keyed on Unit, this runs once when the sheet enters composition, so focus starts on
        // cancel rather than on the confirm chip or on whatever was focused beneath the sheet.
        LaunchedEffect(Unit) {
            cancelFocusRequester.requestFocus()
        }
    }
}

// Round delete button inside an entry row; moving left returns focus to the row
@Composable
fun DeleteIconButton(
    onClick: () -> Unit,
    focusRequester: FocusRequester,
    rowFocusRequester: FocusRequester
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(if (focused) dangerColor.copy(alpha = 0.22f) else surfaceColor)
            .border(
                if (focused) 2.dp else 0.dp,
                if (focused) dangerColor else Color.Transparent,
                CircleShape
            )
            .focusRequester(focusRequester)
            .focusProperties { left = rowFocusRequester }
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = stringResource(2131623985),
            modifier = Modifier.size(20.dp),
            tint = if (focused) dangerColor else mutedColor
        )
    }
}

// Dialog button; a selected chip is drawn in the danger color scheme
@Composable
fun TextChip(
    text: String,
    color: Color,
    focusRequester: FocusRequester? = null,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Four cases: focused and selected gives the strongest danger tint (alpha 0.28), selected
    // alone a fainter one (0.14), and focused alone or neither each use a fixed neutral color.
    val background = if (focused && selected) {
        dangerColor.copy(alpha = 0.28f)
    } else if (focused) {
        Color(0xFF2A323D)
    } else if (selected) {
        dangerColor.copy(alpha = 0.14f)
    } else {
        Color(0xFF202730)
    }
    // The border exists only while focused, in dangerColor for the selected chip and
    // focusBorderColor otherwise; its width is 0.dp when unfocused.
    val borderColor = if (!focused) {
        Color.Transparent
    } else if (selected) {
        dangerColor
    } else {
        focusBorderColor
    }
    Box(
        modifier = Modifier
            .clip(shape)
            .background(background)
            .border(if (focused) 2.dp else 0.dp, borderColor, shape)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .padding(horizontal = 24.dp, vertical = 11.dp)
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 14.sp
        )
    }
}

/**
 * Shows one entry as a focusable row with its title and a metadata line, a delete button and a
 * replay hint. Clicking replays the entry only when it is replayable, and onDelete goes straight
 * to the delete button.
 */
@Composable
fun HistoryEntryRow(
    entry: HistoryEntry,
    onReplay: (HistoryEntry) -> Unit,
    onDelete: () -> Unit,
    focusRequester: FocusRequester,
    deleteFocusRequester: FocusRequester
) {
    val url = entry.url
    val truncated = entry.truncated

    // An entry can be replayed from its URL, or from its stored page when that page is complete
    val replayable = url != null || (!truncated && entry.html != null)

    // expanded mirrors focus, as in the buttons above; it only changes the row's background and
    // border.
    var expanded by remember { mutableStateOf(false) }

    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (expanded) focusedSurfaceColor else surfaceColor)
            .border(
                if (expanded) 2.dp else 0.dp,
                if (expanded) focusBorderColor else Color.Transparent,
                shape
            )
            .focusRequester(focusRequester)
            .focusProperties { right = deleteFocusRequester }
            .onFocusChanged { expanded = it.isFocused }
            .clickable { if (replayable) onReplay(entry) }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = entry.title,
                color = if (replayable) accentColor else mutedColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            Spacer(Modifier.height(4.dp))

            // Sources that don't look like a host or address get a generic label
            var via = entry.via
            if (!via.contains('.') && !via.contains(':')) {
                via = stringResource(2131624028)
            }

            // Entries with a URL show a fixed label in place of a size. Otherwise the size is
            // shown whole below 1024 and divided by 1024 as a float from 1024 up, so 512 shows as
            // 512 and 2560 as 2.5.
            val sizeText = if (url != null) {
                stringResource(2131624019)
            } else if (entry.size < 1024) {
                stringResource(2131624022, entry.size)
            } else {
                stringResource(2131624023, entry.size / 1024f)
            }

            // Month-day and 24-hour time in the device locale, with no year; entry.timestamp is
            // passed to Date, which reads it as milliseconds since the epoch.
            val dateText = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(entry.timestamp))

            // Truncated entries get one extra segment, using the same separator as the rest of the
            // metadata line.
            val statusText = if (truncated) {
                "  ·  " + stringResource(2131624026)
            } else {
                ""
            }

            Text(
                text = dateText + "  ·  " + via + "  ·  " + sizeText + statusText,
                color = mutedColor,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.width(12.dp))
        DeleteIconButton(
            onClick = onDelete,
            focusRequester = deleteFocusRequester,
            rowFocusRequester = focusRequester
        )
        Spacer(Modifier.width(8.dp))
        // The trailing hint uses one string resource per replayable case, colored to match.
        Text(
            text = stringResource(if (replayable) 2131624021 else 2131624020),
            color = if (replayable) focusBorderColor else mutedColor,
            fontSize = 13.sp
        )
    }
}

/**
 * Owns the confirmation state and the focus requesters. Deleting and clearing reach onDelete and
 * onClear only through a confirmed sheet, while onReplay and onBack are passed straight through.
 */
@Composable
fun HistoryScreen(
    entries: List<HistoryEntry>,
    onReplay: (HistoryEntry) -> Unit,
    onDelete: (HistoryEntry) -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit
) {
    val config = LocalConfiguration.current
    // Header text scales with screen width: at 960 dp the subtitle is 960/42 ≈ 22.9 sp and the
    // title 960/22 ≈ 43.6 sp.
    val smallTextSize = (config.screenWidthDp / 42f).sp
    val bigTextSize = (config.screenWidthDp / 22f).sp

    // A non-null selectedEntry means the delete sheet for that entry is showing; showClearConfirm
    // does the same for the clear-all sheet.
    var selectedEntry by remember { mutableStateOf<HistoryEntry?>(null) }
    var showClearConfirm by remember { mutableStateOf(false) }
    val backFocusRequester = remember { FocusRequester() }

    // Focus requesters for each entry's row and its delete button
    val focusRequesters = remember(entries) {
        // Rebuilt whenever entries changes, keyed by id, so each id in the current list has a pair
        // when the items block looks it up.
        entries.associate { it.id to Pair(FocusRequester(), FocusRequester()) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0E12))
            .windowInsetsPadding(
                WindowInsets.systemBars.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
            )
            .padding(horizontal = 24.dp, vertical = 20.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(2131624025),
                    color = accentColor,
                    fontSize = bigTextSize,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = stringResource(2131624024),
                    color = mutedColor,
                    fontSize = smallTextSize
                )
            }

            // The clear button appears only when the list has entries, which is why focus falls
            // back to the back button once the list empties.
            if (entries.isNotEmpty()) {
                ToggleIconButton(onClick = { showClearConfirm = true })
                Spacer(Modifier.width(8.dp))
            }

            ActionIconButton(
                onClick = onBack,
                focusRequester = backFocusRequester
            )
        }

        Spacer(Modifier.height(16.dp))

        if (entries.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(2131624018),
                    color = mutedColor,
                    fontSize = 15.sp
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(entries) { entry ->
                    val (rowFocusRequester, deleteFocusRequester) = focusRequesters.getValue(entry.id)
                    HistoryEntryRow(
                        entry = entry,
                        onReplay = onReplay,
                        onDelete = { selectedEntry = entry },
                        focusRequester = rowFocusRequester,
                        deleteFocusRequester = deleteFocusRequester
                    )
                }
            }
            // Keyed on the first entry's id, this reruns when the top entry changes, for example
            // after it is deleted, and focuses the new first row.
            LaunchedEffect(entries.firstOrNull()?.id) {
                entries.firstOrNull()?.let { focusRequesters[it.id]?.first?.requestFocus() }
            }
        }

        // Keyed on emptiness, this runs on first composition and each time the list switches
        // between empty and non-empty. It focuses the back button only when the list is empty,
        // since neither rows nor the clear button exist then.
        LaunchedEffect(entries.isEmpty()) {
            if (entries.isEmpty()) {
                backFocusRequester.requestFocus()
            }
        }
    }

    // Copied into a val so the null check smart-casts, and so the lambdas below keep this entry
    // after selectedEntry is reset.
    val pendingEntry = selectedEntry
    if (pendingEntry != null) {
        ConfirmationSheet(
            title = stringResource(2131624017),
            message = pendingEntry.title.ifEmpty { stringResource(2131624027) },
            confirmLabel = stringResource(2131623967),
            onConfirm = {
                onDelete(pendingEntry)
                selectedEntry = null
            },
            onDismiss = { selectedEntry = null }
        )
    }

    if (showClearConfirm) {
        ConfirmationSheet(
            title = stringResource(2131624016),
            message = stringResource(2131624015, entries.size),
            confirmLabel = stringResource(2131623965),
            onConfirm = {
                onClear()
                showClearConfirm = false
            },
            onDismiss = { showClearConfirm = false }
        )
    }
}
