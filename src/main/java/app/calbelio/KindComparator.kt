package app.calbelio

import java.net.NetworkInterface

/** Kind 0 orders token entries by iat, newest first; any other kind orders
 *  network interfaces wlan0, eth0, then the rest. */
internal class KindComparator(
    val kind: Int
) : Comparator<Any?> {
    override fun compare(p0: Any?, p1: Any?): Int {
        when (kind) {
            // p1 comes before p0 here, so a larger iat sorts first.
            0 -> return compareValues(
                ((p1 as Map.Entry<*, *>).value as TokenExpiry).iat,
                ((p0 as Map.Entry<*, *>).value as TokenExpiry).iat,
            )
            else -> {
                val first = when ((p0 as NetworkInterface).name) {
                    "wlan0" -> 0
                    "eth0" -> 1
                    else -> 2
                }
                val result = when ((p1 as NetworkInterface).name) {
                    "wlan0" -> 0
                    "eth0" -> 1
                    else -> 2
                }
                // All interfaces other than wlan0 and eth0 compare equal, so a stable sort keeps
                // their original order.
                return compareValues(first, result)
            }
        }
    }
}
