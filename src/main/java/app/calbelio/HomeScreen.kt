package app.calbelio

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbelio.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** One wave of the home screen's ParticleField, in fractions of the canvas height. */
data class WaveLayer(
    val baseline: Float,
    val amplitude: Float,
    val cycles: Float,
    val speed: Float,
    val phaseScale: Float,
    val color: Color,
    val thickness: Float,
)

/** The home screen of the "native" theme: waves, the clock, and the settings and history buttons. */
@Composable
fun HomeScreen(onSettings: () -> Unit, onHistory: () -> Unit) {
    val time = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { ClockTicker(time) }
    Box(Modifier.fillMaxSize().background(BackgroundColor)) {
        ParticleField()
        Clock(time.longValue)
        ActionButtons(onSettings, onHistory)
    }
}

@Composable
fun Clock(time: Long) {
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time)), color = TextColor, fontSize = 96.sp)
        Text(SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(Date(time)), color = HintColor, fontSize = 20.sp)
    }
}

@Composable
fun ParticleField() {
    val layers = remember {
        listOf(
            WaveLayer(0.72f, 0.05f, 1.5f, 1f, 1f, AccentColor, 3f),
            WaveLayer(0.78f, 0.04f, 2f, -1f, 1f, Color(0xFF3E7BFA), 2f),
            WaveLayer(0.84f, 0.03f, 2.5f, 1f, 2f, HintColor, 2f),
        )
    }
    // A 25 fps tick moves the waves; each layer goes round in 8 s, 10 s, 12 s…
    val time = remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(40)
            time.longValue += 40
        }
    }
    val phases = remember { layers.indices.map { i -> derivedStateOf { time.longValue % (8000 + 2000 * i) / (8000f + 2000 * i) } } }
    val draw = DispatchFunction3(layers, 0, phases)
    Canvas(Modifier.fillMaxSize()) { draw(this) }
}

@Composable
fun ActionButtons(onSettings: () -> Unit, onHistory: () -> Unit) {
    Row(Modifier.fillMaxSize().padding(20.dp), Arrangement.spacedBy(12.dp, Alignment.End), Alignment.Top) {
        TextButton(onClick = onHistory, modifier = Modifier.background(SurfaceColor, RoundedCornerShape(22.dp))) {
            Text(stringResource(R.string.network), color = TextColor, fontSize = 14.sp)
        }
        IconButton(onClick = onSettings, modifier = Modifier.size(44.dp).background(SurfaceColor, CircleShape)) {
            Icon(Icons.Filled.Settings, stringResource(R.string.settings), Modifier.size(22.dp), AppColors.iconTint)
        }
    }
}
