package app.calbelio

import io.ktor.serialization.kotlinx.json.json
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * One class stands in for many unrelated one-argument lambdas. kind picks the body, and p0 is cast
 * to the type that branch expects, so a wrong argument throws ClassCastException.
 */
class JsonBuilderAction(
    val kind: Int
) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        when (kind) {
            0 -> {
                // Formats a byte as two lowercase hex digits. Negative bytes wrap to unsigned, so
                // -1 gives "ff" and 10 gives "0a".
                return "%02x".format(p0 as Byte)
            }

            1 -> {
                val e = (p0 as Map.Entry<*, *>)
                // The value must be a TokenExpiry. For example, key "abc" with exp 200 and iat 100
                // gives "abc:200:100".
                return "${e.key}:${(e.value as TokenExpiry).exp}:${(e.value as TokenExpiry).iat}"
            }

            2 -> {
                (p0 as JsonBuilder).encodeDefaults = true
                return Unit
            }

            3 -> {
                return (p0 as HistoryEntry).id
            }

            4 -> {
                // Collections.list drains the address enumeration into a list before it is passed
                // on.
                return o2.m_2.d0(Collections.list((p0 as NetworkInterface).inetAddresses))
            }

            5 -> {
                return (p0 as InetAddress).let {
                    // Keeps only non-loopback IPv4 addresses, so IPv6 and 127.x addresses are
                    // dropped.
                    it is Inet4Address && !it.isLoopbackAddress
                }
            }

            6 -> {
                return (p0 as InetAddress).hostAddress
            }

            7 -> {
                return "%02x".format(p0 as Byte)
            }

            8 -> {
                return "%02x".format(p0 as Byte)
            }

            9 -> {
                (p0 as U1.a_2).json(Json {
                    ignoreUnknownKeys = true
                    encodeDefaults = true
                })
                return Unit
            }

            10 -> {
                (p0 as X1.n_2).apply {
                    // /theme, /media and /param each get more than one registration through
                    // different calls, and each call keeps its own handler.
                    Q1.a_2.N(
                        this,
                        "/health",
                        HealthHandler(2, null)
                    )
                    Q1.a_2.N(
                        this,
                        "/info",
                        InfoHandler(2, null)
                    )
                    Q1.a_2.r0(
                        this,
                        "/auth",
                        AuthHandlerContinuation(2, null)
                    )
                    Q1.a_2.r0(
                        this,
                        "/render",
                        RenderCommandHandler(2, null)
                    )
                    Q1.a_2.N(
                        this,
                        "/history",
                        HistoryHandler(2, null)
                    )
                    Q1.a_2.N(
                        this,
                        "/themes",
                        ThemesHandler(2, null)
                    )
                    Q1.a_2.r0(
                        this,
                        "/theme",
                        ApplyThemeHandler(2, null)
                    )
                    val removeTheme = RemoveThemeHandler(2, null)
                    (Q1.a_2.G(this, "/theme") as X1.s_2).r(X1.a_2(E1.A_2.f)).s(removeTheme)
                    Q1.a_2.r0(
                        this,
                        "/media",
                        MediaUploadHandler(2, null)
                    )
                    Q1.a_2.N(
                        this,
                        "/media",
                        MediaQuotaCollector(2, null)
                    )
                    val removeMedia = MediaRemoveHandler(2, null)
                    (Q1.a_2.G(this, "/media") as X1.s_2).r(X1.a_2(E1.A_2.f)).s(removeMedia)
                    // {id} is a path parameter, so this route is separate from the plain /media
                    // path.
                    Q1.a_2.N(
                        this,
                        "/media/{id}",
                        FileDownloadHandler(2, null)
                    )
                    Q1.a_2.r0(
                        this,
                        "/message",
                        JsonMessageHandler(2, null)
                    )
                    Q1.a_2.N(
                        this,
                        "/state",
                        DebugStateDumper(2, null)
                    )
                    Q1.a_2.r0(
                        this,
                        "/param",
                        ParamSetHandler(2, null)
                    )
                    Q1.a_2.N(
                        this,
                        "/param",
                        ParamsSnapshotBuilder(2, null)
                    )
                    Q1.a_2.N(
                        this,
                        "/events",
                        EventsLongPoll(2, null)
                    )
                }
                return Unit
            }

            11 -> {
                (p0 as JsonBuilder).apply {
                    ignoreUnknownKeys = true
                    encodeDefaults = true
                }
                return Unit
            }

            12 -> {
                return (p0 as ThemeMeta).id
            }

            13 -> {
                // The string is ignored, and every call returns Unit.
                val it = (p0 as String)
                return Unit
            }

            14 -> {
                (p0 as JsonBuilder).apply {
                    ignoreUnknownKeys = true
                    // Lenient parsing with unknown keys ignored; encodeDefaults is left unchanged
                    // here.
                    isLenient = true
                }
                return Unit
            }

            15 -> {
                return "%02x".format(p0 as Byte)
            }

            16 -> {
                return io.ktor.util.internal.a_2()
            }

            17 -> {
                val match = p0 as MatchResult
                // A group that did not take part in the match gives "" instead of null.
                return Pair(match.groups[2]?.value ?: "", match.groups[4]?.value ?: "")
            }

            18 -> {
                val cookie = p0 as Pair<*, *>
                val value = cookie.second as String
                // Strips one pair of surrounding quotes. A lone `"` is returned unchanged, because
                // removeSurrounding needs both ends to be present.
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    return Pair(cookie.first, value.removeSurrounding("\""))
                }
                return cookie
            }

            19 -> {
                val (name, value) = p0 as Pair<*, *>
                // Swaps the pair into (value, name).
                return Pair(value, name)
            }

            20 -> {
                return (p0 as CharSequence).toString()
            }

            21 -> {
                return ((p0 as Pair<*, *>).first as String).length
            }

            22 -> {
                return (p0 as CharSequence).length
            }

            23 -> {
                return (p0 as E1.A_2).a.length
            }

            24 -> {
                val builder = p0 as L1.N_2
                // b() is called three times, and each result must be a Q1.e0_2.
                val config = Q1.i0_2(
                    (builder.b() as Q1.e0_2).a,
                    (builder.b() as Q1.e0_2).b,
                    (builder.b() as Q1.e0_2).c,
                )
                val handler = M1.b_2(config, null, 3)
                builder.c(builder.b, L1.d_2.t, "onCall", L1.H.i, L1.I_2(handler, null, 0))
                return Unit
            }

            25 -> {
                // Returns 0 whatever the argument is.
                return 0
            }

            26 -> {
                return ((p0 as I2.g_2).parameters.let {
                    // An empty parameter list gives false without reading it[0].
                    it.isNotEmpty() && R1.a_2.c(it[0], R1.a_2.c)
                })
            }

            27 -> {
                // Counts the parameters whose e() is false.
                return (p0 as I2.g_2).parameters.count { !(it as L2.a0_2).e() }
            }

            28 -> {
                return (p0 as I2.g_2).parameters.size
            }

            else -> {
                // Every kind not listed above ends up here, including negative values.
                val builder = p0 as L1.Q_2
                val receiveHandler = L1.I_2(M1.b_2(3, null, 5), null, 1)
                builder.c(builder.c, V1.b_2.p, "onCallReceive", L1.J_2.i, L1.K_2(receiveHandler, null, 0))
                builder.c(builder.d, W1.b_2.p, "onCallRespond", L1.L_2.i, L1.I_2(4, null))
                return Unit
            }
        }
    }
}
