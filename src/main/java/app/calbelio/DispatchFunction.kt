/*
 * Packs many small one-argument callbacks into one class. kind picks a branch; captured is the
 * value bound at construction and value is the call argument, each cast to the type that branch
 * needs. Branches forward to helpers, close resources, pass a failure on, remove a shutdown hook,
 * or build strings for type projections and for collections and map entries that contain
 * themselves. Kinds 0 to 20 each have their own branch, and any other kind formats a map entry.
 */
package app.calbelio

import io.ktor.server.http.content.CompressedFileType
import io.ktor.server.http.content.f
import java.io.RandomAccessFile
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.internal.ObjectSerializer
import kotlinx.serialization.internal.TripleSerializer
import kotlinx.serialization.internal.a
import kotlinx.serialization.modules.SerializersModuleCollector

class DispatchFunction(
    @JvmField val kind: Int,
    @JvmField val captured: Any?,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (kind) {
            // Kind 0 ignores value and depends only on captured.
            0 -> return C.r_2(1, captured as x0.M0_2?)
            1 -> return Pair(a.a_2.Z(value as String), captured as E1.j)
            2 -> return F1.a_2(captured as F1.b_2, value as Int)
            // Kind 3 returns Unit at once for a null value; otherwise both state checks below must
            // pass before e() runs on the result.
            3 -> {
                val cause = value as Throwable?
                if (cause != null) {
                    // Reads the completed result; fails if the job is still active.
                    val deferred = (captured as F1.y_2).a as b4.p_2
                    val state = b4.i0_2.i.get(deferred)
                    if (state is b4.X_2) {
                        throw IllegalStateException("This job has not completed yet")
                    }
                    if (state is b4.s_2) {
                        throw state.a
                    }
                    (b4.C_2.D(state) as F1.s_2).e()
                }
                return Unit
            }
            4 -> {
                // Kind 4 forwards a non-null cause to j first and then to i; a null cause changes
                // nothing.
                val cause = value as Throwable?
                val pair = captured as N1.o_2
                if (cause != null) {
                    pair.j.s0(cause)
                }
                if (cause != null) {
                    pair.i.s0(cause)
                }
                return Unit
            }
            5 -> {
                (captured as H1.e_2).close()
                return Unit
            }
            6 -> {
                (value as io.ktor.network.sockets.n_2).c = false
                return Unit
            }
            7 -> {
                (captured as io.ktor.network.sockets.l_2).close()
                return Unit
            }
            8 -> {
                (value as N1.b_2).c.addAll(captured as Array<Q1.U_2>)
                return Unit
            }
            9 -> {
                val hook = captured as Q1.j0_2
                // removeShutdownHook returns false for a hook that was never registered, so this
                // branch also completes when the hook is already gone.
                try {
                    Runtime.getRuntime().removeShutdownHook(hook)
                } catch (e: IllegalStateException) {
                    // The VM is already shutting down.
                }
                return Unit
            }
            10 -> return (captured as R.l_2).c(value as Int)
            11 -> return Y3.o_2.U0(captured as CharSequence, value as H2.g_2)
            // Reading value forces the Lazy, running its initializer first if it has not run yet.
            12 -> {
                ((captured as Lazy<*>).value as RandomAccessFile).close()
                return Unit
            }
            13 -> {
                (captured as io.ktor.network.sockets.l_2).n()
                return Unit
            }
            14 -> return f(captured as Set<*>, value as CompressedFileType)
            // A null variance gives "*". Otherwise ordinal 0 gives the bare name, 1 prefixes "in "
            // and 2 prefixes "out ", so ordinal 2 with type name String yields "out String". Any
            // other ordinal throws.
            15 -> {
                val projection = value as I2.z_2
                val variance = projection.a
                return if (variance == null) {
                    "*"
                } else {
                    val type = projection.b
                    // Types of kotlin.jvm.internal.L_2 render through a(true); any other type uses
                    // toString().
                    val typeName = (type as? kotlin.jvm.internal.L_2)?.a(true) ?: type.toString()
                    when (variance.ordinal) {
                        0 -> typeName
                        1 -> "in ".plus(typeName)
                        2 -> "out ".plus(typeName)
                        else -> throw b4.t_2(0)
                    }
                }
            }
            16 -> return ObjectSerializer.a(captured as ObjectSerializer<*>, value as ClassSerialDescriptorBuilder)
            17 -> return a(captured as SerialDescriptor, value as Int)
            18 -> return TripleSerializer.a(captured as TripleSerializer<*, *, *>, value as ClassSerialDescriptorBuilder)
            19 -> return SerializersModuleCollector.a(captured as KSerializer<*>, value as List<*>)
            // Prints "(this Collection)" for an element that is the collection itself, so printing
            // never recurses into it.
            20 -> return if (value === captured) "(this Collection)" else value.toString()
            else -> {
                // Key and value are each checked by identity against captured, so an entry with
                // key "a" whose value is the map itself prints "a=(this Map)".
                val entry = value as Map.Entry<*, *>
                val map = captured
                val builder = StringBuilder()
                val key = entry.key
                val keyPart = builder.append(if (key === map) "(this Map)" else key.toString()).append('=')
                val entryValue = entry.value
                return keyPart.append(if (entryValue !== map) entryValue.toString() else "(this Map)").toString()
            }
        }
    }
}
