/*
 * Calls a behavior chosen by kind: kind 0 forwards a non-blank String to delegate and returns
 * Unit. Kinds 1 and 2 pass delegate with a URL or File to library helpers. Any other kind passes
 * delegate with a URL.
 */
package app.calbelio

import io.ktor.server.http.content.SinglePageApplicationKt
import io.ktor.server.http.content.StaticContentResolutionKt
import java.io.File
import java.net.URL

class DispatchingFunction(
    val kind: Int,
    val delegate: (Any?) -> Any?,
) : (Any?) -> Any? {
    override operator fun invoke(input: Any?): Any? =
        when (kind) {
            0 -> {
                // If kind 0 receives anything but a String, this cast throws ClassCastException.
                val msg = input as String
                // Blank messages are not forwarded.
                if (!msg.isBlank()) delegate(msg)
                Unit
            }
            1 -> SinglePageApplicationKt.e(delegate, input as URL)
            2 -> SinglePageApplicationKt.d(delegate, input as File)
            else -> StaticContentResolutionKt.b(delegate, input as URL)
        }
}
