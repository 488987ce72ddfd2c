/*
 * Holds one of two behaviours, picked by the kind code its constructors store: filling a lazy list
 * with the captured items, map, content function and state, or passing its captured strings,
 * definition and content, plus the incoming compressed file type, to the pre-compressed lookup.
 * Fields are stored untyped and cast back on every invoke, so they must match the constructor that
 * set the kind.
 */
package app.calbelio

import io.ktor.server.http.content.CompressedFileType
import io.ktor.server.http.content.PreCompressedKt

// Kind 0 fills a LazyColumn with the list items and one trailing item;
// kind 1 forwards a compressed file type to the pre-compressed lookup.
class ContentLambda private constructor(
  val kind: Int,
  val items: Any?,
  val map: Any?,
  val content: (Any?) -> Any?,
  val state: Any?
) : (Any?) -> Any? {
  /**
   * Sets kind 0; invoke later casts the stored values back to a list, a map and this state type.
   */
  constructor(
    _items: List<*>,
    _map: Map<*, *>,
    _content: (Any?) -> Any?,
    _state: M.b0_2
  ) : this(0, _items, _map, _content, _state)

  /**
   * Sets kind 1; the definition goes into the map slot and the errors text into the items slot.
   */
  constructor(
    _errors: String,
    _definition: L1.c_2,
    _state: String,
    _content: (Any?) -> Any?
  ) : this(1, _errors, _definition, _content, _state)

  override fun invoke(p1: Any?): Any? {
    if (kind == 0) {
      val `$this$LazyColumn` = p1 as y.g_2
      val items = items as List<*>
      val size = items.size
      val entries = C.T_2(ComposableRowRenderer(3), 3, items)
      val contentType = ItemContentType(0, items)
      val state = state as M.b0_2
      val map = map as Map<*, *>
      val itemContent = U.a_2(-632812321, ListItemContent(items, map, content, state), true)
      // The item interval comes first so the trailing interval follows every list entry.
      val intervals = `$this$LazyColumn`.a
      intervals.a(size, y.f(entries, contentType, itemContent))
      val b = AppContext.lazyThird
      intervals.a(1, y.f(null, x0.p0_2(4, null), U.a_2(-1010194746, N0.c_2(1, b), true)))
      return Unit
    }
    // Any kind other than 0 lands here, so these casts assume the second constructor's types.
    return PreCompressedKt.e(
      items as String,
      map as L1.c_2,
      state as String,
      content,
      p1 as CompressedFileType
    )
  }
}
