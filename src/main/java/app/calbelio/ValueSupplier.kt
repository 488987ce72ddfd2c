/*
 * Holds one input and, when invoked, computes a value chosen by kind from branches 0 to 14 plus a
 * fallback. The branches read fields, trigger side effects that return Unit, build collections,
 * open a file or produce an iterator. Each branch casts input to the type it expects, so a
 * mismatched kind and input throws ClassCastException.
 */
package app.calbelio

import io.ktor.server.http.content.ETagProviderKt
import io.ktor.server.http.content.PreCompressedResponse
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Path
import java.util.HashMap
import java.util.LinkedHashSet
import kotlinx.serialization.descriptors.SerialDescriptorImpl

class ValueSupplier(val kind: Int, val input: Any?) : () -> Any? {
    override operator fun invoke(): Any? =
        when (kind) {
            0 -> {
                val u = input as UpdateDownloading
                // Scales progress to a fraction, so 45 becomes 0.45f.
                u.progress / 100f
            }
            1 -> {
                (input as UpdateManager).dismissUpdate()
                Unit
            }
            2 -> {
                val owner = input as F1.b_2
                val size = owner.c.b
                // The set is presized from owner.c.b. Each key from the iterator becomes an Int,
                // is passed to table.c and is stored as a String, and the set collapses
                // duplicates.
                val result = LinkedHashSet<String>(size)
                val table = owner.c
                val keys = table.d
                val iterator = o0.c_2.M(F1.p_2(keys, null))
                while (iterator.hasNext()) result.add(table.c((iterator.next() as Number).toInt()).toString())
                result
            }
            3 -> {
                val source = input as P1.b_2
                val map = source.a_3
                val name = source.b
                // Checked in order: the exact key, then a key derived from name and "size", then
                // a.a_2.r. The first hit decides the result, otherwise the result is NULL.
                when {
                    map.containsKey(name) -> P1.a_2.SINGLE
                    source.a_3.containsKey(X3.a_2.E(name, "size")) -> P1.a_2.LIST
                    a.a_2.r(name, source.a_3) -> P1.a_2.OBJECT
                    else -> P1.a_2.NULL
                }
            }
            4 -> Q1.E_2((input as N1.q_2).o)
            5 -> {
                input as Q1.r_2
                W1.d_2()
            }
            6 -> input as p4.b_2
            7 -> {
                val session = input as Q1.S_2
                val socket = session.d
                session.i(socket.a, socket.b)
                Unit
            }
            8 -> {
                val source = input as V1.f
                val list = source.a.d().b("Cookie")
                when {
                    // If there are no Cookie header values, the result is an empty map.
                    list == null -> emptyMap<String, String>()
                    else -> {
                        val map = HashMap<String, String>(list.size)
                        for (cookiesHeader in list) {
                            @Suppress("UNCHECKED_CAST")
                            val pairs = E1.l_2.a.findAll(cookiesHeader)
                                .map(MappingFunction(17))
                                .filter(E1.k_2(true))
                                .map(MappingFunction(18)) as Sequence<Pair<String, String>>
                            // putAll replaces existing entries, so a later header overwrites an
                            // earlier pair with the same name.
                            map.putAll(pairs.toMap())
                        }
                        map
                    }
                }
            }
            9 -> {
                val builder = Q1.a_2.e()
                val source = input as X1.w_2
                val parameters = source.i.getParameters()
                parameters.c(Z1.m_2(builder, 0))
                val l = source.l
                l.c(Z1.m_2(builder, 1))
                builder.I0()
            }
            // The opened file is not closed here; the returned handle stays open for the caller.
            10 -> RandomAccessFile(input as File, "r")
            11 -> ETagProviderKt.c(input as Path)
            12 -> PreCompressedResponse.a(input as PreCompressedResponse)
            13 -> SerialDescriptorImpl.a(input as SerialDescriptorImpl)
            14 -> (input as Array<Any?>).iterator()
            else -> (input as Iterable<Any?>).iterator()
        }
}
