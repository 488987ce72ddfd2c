/*
 * Casts its three arguments and returns Unit. Unless changed masked with 0b10001 equals 0b10000
 * and composer.A() holds, it calls x.c_2.a with a 30f layout modifier.
 */
package app.calbelio

class HolderSupplierB : (Any?, Any?, Any?) -> Any? {
override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
    first as y.c_2
    val composer = second as M.q_2
    val changed = third as Int
    if ((changed and 0b00010001) == 0b00010000 && composer.A())
        composer.P()
    else
        x.c_2.a(composer, androidx.compose.foundation.layout.c_2.b(Y.l_2.b, 30.0f))
    return Unit
}
}
