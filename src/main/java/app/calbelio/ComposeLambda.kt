/*
 * Packs many two-argument functions into one class, with kind choosing the behaviour. Kinds 0 and
 * 1 draw UI through the composer passed as first. The other kinds return one of the following: a
 * character, a boolean, a count, an element, a string or a combined r2.h_2 value. Every branch
 * except kind 11 casts its arguments, so a value of the wrong type throws ClassCastException.
 */
package app.calbelio

import io.ktor.server.http.content.PreCompressedResponse

/**
 * kind is fixed at construction, and any value outside 0 to 17 falls to the else branch.
 */
class ComposeLambda(val kind: Int) : (Any?, Any?) -> Any? {
override fun invoke(first: Any?, second: Any?): Any? {
when (kind) {
0 -> {
val composer = first as M.q_2
val changed = second as Int
// When the low two bits of changed are 2 and composer.A() is true, only composer.P() runs and
// nothing is drawn. For example, changed 6 (binary 110) gives 2, while changed 7 gives 3 and
// draws.
if ((changed and 3) == 2 && composer.A()) {
composer.P()
} else {
// The icon is built only while I2.H.a_3 is null and is then stored there, so later calls reuse it
// and never rebuild the path.
val icon = I2.H.a_3 ?: run {
val builder = l0.d_2("Filled.Settings")
val fill = f0.S_2(f0.u_2.b)
val path = M.P0_2(4, false)
path.g(19.14f, 12.94f)
path.c(0.04f, -0.3f, 0.06f, -0.61f, 0.06f, -0.94f)
path.c(0.0f, -0.32f, -0.02f, -0.64f, -0.07f, -0.94f)
path.f(2.03f, -1.58f)
path.c(0.18f, -0.14f, 0.23f, -0.41f, 0.12f, -0.61f)
path.f(-1.92f, -3.32f)
path.c(-0.12f, -0.22f, -0.37f, -0.29f, -0.59f, -0.22f)
path.f(-2.39f, 0.96f)
path.c(-0.5f, -0.38f, -1.03f, -0.7f, -1.62f, -0.94f)
path.e(14.4f, 2.81f)
path.c(-0.04f, -0.24f, -0.24f, -0.41f, -0.48f, -0.41f)
path.d(-3.84f)
path.c(-0.24f, 0.0f, -0.43f, 0.17f, -0.47f, 0.41f)
path.e(9.25f, 5.35f)
val nodes = path.i
nodes.add(l0.i_2(8.66f, 5.59f, 8.12f, 5.92f, 7.63f, 6.29f))
path.e(5.24f, 5.33f)
path.c(-0.22f, -0.08f, -0.47f, 0.0f, -0.59f, 0.22f)
path.e(2.74f, 8.87f)
nodes.add(l0.i_2(2.62f, 9.08f, 2.66f, 9.34f, 2.86f, 9.48f))
path.f(2.03f, 1.58f)
nodes.add(l0.i_2(4.84f, 11.36f, 4.8f, 11.69f, 4.8f, 12.0f))
nodes.add(l0.q_2(0.02f, 0.64f, 0.07f, 0.94f))
path.f(-2.03f, 1.58f)
path.c(-0.18f, 0.14f, -0.23f, 0.41f, -0.12f, 0.61f)
path.f(1.92f, 3.32f)
path.c(0.12f, 0.22f, 0.37f, 0.29f, 0.59f, 0.22f)
path.f(2.39f, -0.96f)
path.c(0.5f, 0.38f, 1.03f, 0.7f, 1.62f, 0.94f)
path.f(0.36f, 2.54f)
path.c(0.05f, 0.24f, 0.24f, 0.41f, 0.48f, 0.41f)
path.d(3.84f)
path.c(0.24f, 0.0f, 0.44f, -0.17f, 0.47f, -0.41f)
path.f(0.36f, -2.54f)
path.c(0.59f, -0.24f, 1.13f, -0.56f, 1.62f, -0.94f)
path.f(2.39f, 0.96f)
path.c(0.22f, 0.08f, 0.47f, 0.0f, 0.59f, -0.22f)
path.f(1.92f, -3.32f)
path.c(0.12f, -0.22f, 0.07f, -0.47f, -0.12f, -0.61f)
path.e(19.14f, 12.94f)
// The same close node object ends both subpaths.
val close = l0.h_2.b
nodes.add(close)
path.g(12.0f, 15.6f)
path.c(-1.98f, 0.0f, -3.6f, -1.62f, -3.6f, -3.6f)
nodes.add(l0.q_2(1.62f, -3.6f, 3.6f, -3.6f))
nodes.add(l0.q_2(3.6f, 1.62f, 3.6f, 3.6f))
nodes.add(l0.m_2())
nodes.add(close)
l0.d_2.a(builder, nodes, fill)
// The builder takes the node list and fill, and its built result is both cached and used as the
// icon.
builder.b().also { I2.H.a_3 = it }
}
val description = T1.d_2.K(R.string.settings, composer)
// The icon is drawn at 22f with the localized settings text as its description and
// AppColors.iconTint as its colour.
J.l_2.a(icon, description, androidx.compose.foundation.layout.c_2.f(Y.l_2.b, 22.0f), AppColors.iconTint, composer, 3456)
}
return Unit
}

1 -> {
val composer = first as M.q_2
val changed = second as Int
if ((changed and 3) == 2 && composer.A()) {
composer.P()
} else {
AuthComposables.SectionHeader(T1.d_2.K(R.string.device_id, composer), LazyComposables.deviceId(), composer, 0)
val listeningLabel = T1.d_2.K(R.string.listening, composer)
// The cached address is used first and resolveAddress() is called only when it is null, giving
// text of the form address:port.
AuthComposables.SectionHeader(listeningLabel, "${NetworkAddressProvider.cachedAddress ?: NetworkAddressProvider.resolveAddress()}:${AppContext.port}", composer, 0)
val deviceLabel = T1.d_2.K(R.string.device, composer)
val deviceClass = AppContext.deviceClass()
val touchLabel = T1.d_2.K(R.string.touchscreen, composer)
val touchValue: Int
if (AppContext.hasTouchscreen()) {
// Each branch calls composer.U with its own key, and composer.r(false) follows once the string is
// read, so both paths make the same pair of calls.
composer.U(1800435320)
touchValue = R.string.screen_touch
} else {
composer.U(1800437047)
touchValue = R.string.screen_view
}
val touch = T1.d_2.K(touchValue, composer)
composer.r(false)
AuthComposables.SectionHeader(deviceLabel, "$deviceClass · $touchLabel:$touch", composer, 0)
}
return Unit
}

2 -> {
// Kinds 2, 6 and 7 index into their source, so an index out of range throws.
val pair = first as n2.j<*, *>
val index = second as Int
return (pair.i as String)[index]
}

3 -> {
// Kind 3 always returns false, while kinds 4 and 5 return true only for a space.
first as Char
second as Int
return false
}

4 -> {
val char = first as Char
second as Int
return char == ' '
}

5 -> {
val char = first as Char
second as Int
return char == ' '
}

6 -> {
val sequence = first as CharSequence
val index = second as Int
return sequence[index]
}

7 -> {
val source = first as E1.A_2
val index = second as Int
return source.a[index]
}

8 -> {
val value = first as Boolean
second as r2.f
return value
}

9 -> return (first as r2.h_2).m(second as r2.f)
10 -> return (first as r2.h_2).m(second as r2.f)
// Kind 11 compares with equals and casts nothing, so any two values are accepted.
11 -> return first == second
12 -> {
val count = first as Int
second as r2.f
return count + 1
}

13 -> {
val element = second as r2.f
// Elements that are not b4.r0_2 leave the accumulator unchanged, and a non-Int accumulator counts
// as 1. An accumulator of 0 is replaced by the element itself, and 2 becomes 3.
if (element !is b4.r0_2<*>) return first
val count = first as? Int ?: 1
return if (count == 0) element else count + 1
}

14 -> {
val found = first as b4.r0_2<*>?
val element = second as r2.f
// Returns the earlier match if there is one, otherwise the element when it is a b4.r0_2, otherwise
// null.
return found ?: element as? b4.r0_2<*>
}

15 -> {
val state = first as g4.v_2
second as r2.f
return state
}

16 -> return PreCompressedResponse.b(first as String, second as String)
17 -> {
val acc = first as String
val element = second as r2.f
// Joins element texts with ", ", so "" then a then b gives "a" and then "a, b".
return if (acc.isEmpty()) element.toString() else "$acc, $element"
}

else -> {
val acc = first as r2.h_2
val element = second as r2.f
var result: r2.h_2 = element
val withoutKey = acc.i(element.key)
// Once the element's key is removed, the element stands alone if acc.i returned r2.i_2.i. If there
// is no r2.d_2.i entry, the result is b_2(element, withoutKey). Otherwise that entry is moved
// outermost, wrapping the element and whatever remains.
if (withoutKey !== r2.i_2.i) {
val interceptor = withoutKey.C(r2.d_2.i) as r2.e_2?
if (interceptor == null) result = r2.b_2(element, withoutKey)
else {
val left = withoutKey.i(r2.d_2.i)
result = if (left === r2.i_2.i) r2.b_2(interceptor, element)
else r2.b_2(interceptor, r2.b_2(element, left))
}
}
return result
}
}

}

}
