package app.calbelio

import java.net.NetworkInterface
import java.util.ArrayList
import java.util.Collections

object NetworkAddressProvider {
    /**
     * Written under the lock, read without it.
     */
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
            val sorted = eligibleInterfaces.sortedWith(KindComparator(1)).asSequence()
            val addresses = W3.h_2(
                sorted,
                DispatchFunction2(4),
                W3.r_2.i
            )
            val address = W3.l_2.e0(addresses, DispatchFunction2(5))
            val filtered = W3.l_2.j0(address, DispatchFunction2(6))
            result = (W3.l_2.f0(filtered) ?: "0.0.0.0") as String
        } catch (_: Exception) {
        }
        cachedAddress = result
        return result
    }
}
