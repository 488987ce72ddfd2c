/*
 * Whenever a network becomes available, or its capabilities or link properties change, re-resolves
 * the address and refreshes the service.
 */
package app.calbelio

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import com.calbelio.app.CalbeLioService

class NetworkChangeCallback(val service: CalbeLioService) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        NetworkAddressProvider.resolveAddress()
        CalbeLioService.refresh(service)
    }
    /**
     * Capability and link updates can come many times for one network, and each one repeats the
     * same resolve and refresh.
     */
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        NetworkAddressProvider.resolveAddress()
        CalbeLioService.refresh(service)
    }

    override fun onLinkPropertiesChanged(network: Network, props: LinkProperties) {
        NetworkAddressProvider.resolveAddress()
        CalbeLioService.refresh(service)
    }
}
