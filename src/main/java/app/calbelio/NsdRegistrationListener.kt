package app.calbelio

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/** Keeps AppContext.serviceRegistered in step with the NSD registration it was handed to. */
class NsdRegistrationListener : NsdManager.RegistrationListener {
    override fun onServiceRegistered(info: NsdServiceInfo) {
        AppContext.serviceRegistered = true
    }

    override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
        AppContext.serviceRegistered = false
    }

    override fun onServiceUnregistered(info: NsdServiceInfo) {
        AppContext.serviceRegistered = false
    }

    override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
}
