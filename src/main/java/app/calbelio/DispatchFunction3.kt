/*
 * Implements one callable object whose behaviour is picked by caseIndex, with first and second
 * holding the captured values that each case casts to its own types. Case 0 draws wave layers on a
 * DrawScope, case 1 stores a string and clears a second state, case 2 passes a fixed string to a
 * callback, and case 3 posts download progress to an UpdateManager on the main dispatcher. invoke
 * always returns Unit.
 */
package app.calbelio

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Single-argument callback whose body is selected by [caseIndex]. */
class DispatchFunction3(
    val first: Any?,
    val caseIndex: Int,
    val second: Any?,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        when (caseIndex) {
            0 -> {
                // Draws one sine wave per layer across the canvas
                val scope = p1 as DrawScope
                val width = scope.size.width
                val height = scope.size.height
                // Sampling every width/60 gives about 61 points, e.g. a width of 600 gives x = 0,
                // 10, …, 600.
                val step = width / 60f

                (first as List<WaveLayer>).forEachIndexed { index, layer ->
                    val phase = (second as List<State<Float>>)[index].value

                    // Baseline and amplitude scale with canvas height, e.g. a baseline of 0.5
                    // centres the wave at mid height.
                    val baseY = layer.baseline * height
                    val layerAmplitude = layer.amplitude * height
                    // 6.2831855 is 2π, so the layer draws exactly `cycles` full periods across the
                    // width.
                    val k = layer.cycles * 6.2831855f / width
                    val phaseShift = phase * 6.2831855f * layer.speed * layer.phaseScale

                    val path = Path()
                    val startY = sin(phaseShift) * layerAmplitude + baseY
                    // Lines are added through the Android view of the same path, so drawPath below
                    // sees them.
                    val androidPath = path.asAndroidPath()
                    // startY equals the curve's value at x = 0, so the first lineTo adds no
                    // visible segment.
                    androidPath.moveTo(0f, startY)

                    var x = 0f
                    while (x <= width) {
                        androidPath.lineTo(x, sin(k * x + phaseShift) * layerAmplitude + baseY)
                        x += step
                    }

                    val color = layer.color

                    // Wide faint stroke under a thinner, brighter one
                    scope.drawPath(
                        path,
                        color.copy(alpha = 0.1f),
                        style = Stroke(width = layer.thickness * 3f, cap = StrokeCap.Round)
                    )
                    scope.drawPath(
                        path,
                        color.copy(alpha = 0.5f),
                        style = Stroke(width = layer.thickness, cap = StrokeCap.Round)
                    )
                }
            }

            1 -> {
                val text: String = p1 as String
                (first as MutableState<String>).value = text
                (second as MutableState<Any?>).value = null
            }

            2 -> {
                (first as (String) -> Unit).invoke(second as String)
            }

            3 -> {
                val progress = p1 as Int
                (first as UpdateManager).scope.launch(Dispatchers.Main) {
                    // Progress is applied only while still downloading, so a late callback cannot
                    // overwrite a newer state.
                    if (first.currentState() is DownloadingState) first.setState(DownloadingState(second as UpdateManifest, progress))
                }
            }
        }
        return Unit
    }
}
