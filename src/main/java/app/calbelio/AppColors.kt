package app.calbelio

import androidx.compose.ui.graphics.Color

/** The app's accent: the green that MainActivity strokes focused buttons with. */
val AccentColor = Color(0xFF4CC2A5)
val FocusBorderColor = AccentColor
@get:JvmName("focusBorderColorLower")
val focusBorderColor = AccentColor

object AppColors {
    val iconTint = TextColor
}
