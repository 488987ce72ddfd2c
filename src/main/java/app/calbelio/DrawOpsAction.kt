/*
 * Applies one operation across a list chosen by kind. Kinds 1, 2 and any above 3 pass each item as
 * a u0.P_2 to u0.O_2.d, f or g respectively, with the scope taken from value and both further
 * arguments 0. Kind 3 calls each item as a function with value, and kind 0 reads one item by
 * index.
 */
package app.calbelio

class DrawOpsAction(
    @JvmField val kind: Int,
    @JvmField val items: List<*>,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val index = (value as Number).toInt()
                items[index]
                return null
            }
            1 -> {
                val scope = value as u0.O_2
                val size = items.size
                for (i in 0 until size) {
                    u0.O_2.d(scope, items[i] as u0.P_2, 0, 0)
                }
                return Unit
            }
            2 -> {
                val scope = value as u0.O_2
                // For an empty list lastIndex is -1, so 0..-1 runs no iterations, matching the
                // until loops.
                for (i in 0..items.lastIndex) {
                    u0.O_2.f(scope, items[i] as u0.P_2, 0, 0)
                }
                return Unit
            }
            3 -> {
                val size = items.size
                for (i in 0 until size) {
                    (items[i] as (Any?) -> Any?).invoke(value)
                }
                return Unit
            }
            else -> {
                val scope = value as u0.O_2
                val size = items.size
                for (i in 0 until size) {
                    u0.O_2.g(scope, items[i] as u0.P_2, 0, 0)
                }
                return Unit
            }
        }
    }
}
