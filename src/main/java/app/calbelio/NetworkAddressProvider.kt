package app.calbelio

import java.net.NetworkInterface
import java.util.ArrayList
import java.util.Collections

object NetworkAddressProvider {
    @Volatile
    var cachedAddress: String? = null

    @Synchronized
    fun resolveAddress(): String {
        var result = "0.0.0.0"
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            val eligibleInterfaces = ArrayList<NetworkInterface>().apply {
                for (networkInterface in interfaces) {
                    if (networkInterface.isUp && !networkInterface.isLoopback) {
                        add(networkInterface)
                    }
                }
            }
            // The sequence is lazy, so firstOrNull stops at the first address that passes the
            // filter.
            val sorted = eligibleInterfaces.sortedWith(KindComparator(1)).asSequence()
            val addresses = sorted.flatMap { JsonBuilderAction(4)(it) as Sequence<Any?> }
            val ipv4 = addresses.filter { JsonBuilderAction(5)(it) as Boolean }
            val hostAddresses = ipv4.map(JsonBuilderAction(6))
            result = (hostAddresses.firstOrNull() ?: "0.0.0.0") as String
        } catch (_: Exception) {
        }
        // The volatile write lets other threads read the last result without calling
        // resolveAddress.
        cachedAddress = result
        return result
    }
}
