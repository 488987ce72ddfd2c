/*
 * Loops forever: resolves the address, refreshes the service, then waits 30 seconds, until its
 * coroutine is cancelled.
 */
package app.calbelio

import com.calbelio.app.CalbeLioService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class NetworkPollLoop(val service: CalbeLioService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
                NetworkAddressProvider.resolveAddress()
                CalbeLioService.refresh(service)
            delay(30000L)
        }
    }
}
