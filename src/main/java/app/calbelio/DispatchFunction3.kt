package app.calbelio

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import io.ktor.server.http.content.StaticContentConfig
import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel
import kotlin.jvm.internal.Ref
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
        // Each case casts first, second and p1 to its own types. A mismatched caseIndex throws
        // ClassCastException.
        when (caseIndex) {
            0 -> {
                // Draws one sine wave per layer across the canvas
                val scope = p1 as DrawScope
                val width = scope.size.width
                val height = scope.size.height
                // The width is split into 60 segments; a width of 600 gives a step of 10. Float
                // accumulation can leave the last point short of the right edge.
                val step = width / 60f

                (first as List<WaveLayer>).forEachIndexed { index, layer ->
                    val amp = (second as List<State<Float>>)[index].value

                    // The state at the layer's index in second drives this layer, so second must
                    // be at least as long as first.
                    val baseY = layer.baseline * height
                    val layerAmplitude = layer.amplitude * height
                    // Converts cycles across the width into radians per pixel: 2 cycles over 600
                    // px gives about 0.0209.
                    val k = layer.cycles * 6.2831855f / width
                    // The phase follows the state value, so animating that value moves the wave.
                    val phaseShift = amp * 6.2831855f * layer.speed * layer.phaseScale

                    val path = Path()
                    val startY = sin(phaseShift) * layerAmplitude + baseY
                    val androidPath = path.asAndroidPath()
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
                val qr: String = p1 as String
                (first as MutableState<String>).value = qr
                (second as MutableState<Any?>).value = null
            }

            2 -> {
                (first as (String) -> Unit).invoke(second as String)
            }

            3 -> {
                val s = p1 as Int
                (first as UpdateManager).scope.launch(Dispatchers.Main) {
                    StateUpdateCoroutine(first, second as UpdateManifest, s)
                }
            }

            4 -> {
                // r0 runs whether or not there is an error. s0 is called first only when err is
                // non-null.
                val err = p1 as Throwable?
                if (err != null) (second as b4.p_2).s0(err); (first as b4.c0_2).r0()
            }

            5 -> {
                val application = p1 as L1.b_2
                val startupInfo = first as Q1.l0_2
                // b is reset to now only while a is false. Otherwise the earlier b remains the
                // start time.
                if (!startupInfo.a) startupInfo.b = System.currentTimeMillis()
                val enginePipeline = second as Q1.W_2
                val receivePipeline = application.p
                receivePipeline.o(enginePipeline.o)
                val sendPipeline = application.q
                sendPipeline.o(enginePipeline.p)

                val receivePhase = V1.b_2.p
                receivePipeline.n(receivePhase, N1.i_2(3, null))
                val afterTransform = h2.h_2("AfterTransform")
                // The new phase must be inserted after receivePhase before an interceptor can be
                // attached to it.
                receivePipeline.l(receivePhase, afterTransform)
                receivePipeline.n(afterTransform, Q1.c_2(3, null, 3))

                val sendPhase = W1.b_2.q
                sendPipeline.n(sendPhase, Q1.c_2(3, null, 2))

                application.n(L1.d_2.v, CallInterceptor(3, null, 1))
                application.n(L1.d_2.u, CallInterceptor(3, null, 2))
                application.n(L1.d_2.t, CallInterceptor(3, null, 3))

                val transformationCheck = h2.h_2("BodyTransformationCheckPostRender")
                sendPipeline.l(sendPhase, transformationCheck)
                sendPipeline.n(transformationCheck, Q1.c_2(3, null, 0))
            }

            6 -> {
                val finishedAt = System.currentTimeMillis()
                val startupInfo = first as Q1.l0_2
                // Milliseconds to seconds: 1500 ms gives 1.5.
                val elapsedSeconds = (finishedAt - startupInfo.b) / 1000.0
                val engine = second as Q1.b_2
                if (startupInfo.a) {
                    (engine.k as p4.b_2).j("Application started in $elapsedSeconds seconds.")
                    // Clearing a makes every later run log as an auto-reload.
                    startupInfo.a = false
                } else 
                    (engine.k as p4.b_2).j("Application auto-reloaded in $elapsedSeconds seconds.")
            }

            7 -> {
                val engine = first as Q1.S_2
                val target = Q1.j0_2(second as ValueSupplier)
                val stopping = L1.s_2.g
                val handler = DispatchFunction(9, target)
                engine.b.e0(stopping, handler)
                // The same target handles the stopping event and also runs as a JVM shutdown hook.
                Runtime.getRuntime().addShutdownHook(target)
            }

            8 -> (first as c4.d_2).k.removeCallbacks(second as Runnable)

            9 -> {
                // Writes the buffer out, keeping the last write count
                val buffer = p1 as ByteBuffer
                // The inner loop stops when a write returns 0. The outer loop repeats, so this
                // returns only once the buffer is empty.
                while (buffer.hasRemaining()) {
                    val written = first as Ref.IntRef
                    val channel = second as WritableByteChannel
                    do {
                        written.element = channel.write(buffer)
                    } while (buffer.hasRemaining() && written.element > 0)
                }
            }

            10 -> return StaticContentConfig.e(
                first as (Any?) -> Any?,
                second as (Any?) -> Any?,
                p1
            )

            11 -> return StaticContentConfig.d(first as (Any?) -> Any?, second as StaticContentConfig, p1)

            else -> (first as j4.c_2).d((second as j4.b_2).j)
        }
        // Cases without their own return yield Unit.
        return Unit
    }
}
