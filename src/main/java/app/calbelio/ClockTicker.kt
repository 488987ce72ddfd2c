/*
 * Publishes the wall-clock time into timeSink once per second, aligned to the second boundary,
 * until cancelled.
 */
package app.calbelio

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

suspend fun ClockTicker(timeSink: MutableLongState) {
    while (true) {
        // Sleep until the next full second
        delay(1000 - System.currentTimeMillis() % 1000)
        timeSink.longValue = System.currentTimeMillis()
    }
}
