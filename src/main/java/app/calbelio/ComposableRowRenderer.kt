/*
 * Renders one list item by casting the untyped arguments and folding change bits for the scope and
 * index into flags. It then either calls composerImpl.P() or does the full render: it looks up the
 * HistoryEntry at the index and fetches its pair of d0.p_2 values by entry id. It reuses or
 * creates an EntryAction click handler kept through composerImpl and passes everything to
 * HistoryComponents.HistoryEntryRow.
 */
package app.calbelio

/** Renders one history row. */
class ComposableRowRenderer(
    @JvmField val entries: List<*>,
    @JvmField val focusPairs: Map<*, *>,
    @JvmField val onSelect: (Any?) -> Any?,
    @JvmField val selection: M.b0_2<*>,
) : (Any?, Any?, Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?, index: Any?, composer: Any?, changed: Any?): Any? {
        val itemScope = scope as y.c_2
        val position = (index as Number).toInt()
        val composerImpl = composer as M.q_2
        val changedFlags = (changed as Number).toInt()
        val dirty = if ((changedFlags and 6) == 0) {
            (if (composerImpl.g(itemScope)) 4 else 2) or changedFlags
        } else {
            changedFlags
        }
        val flags = if ((changedFlags and 0x30) == 0) {
            dirty or (if (composerImpl.e(position)) 32 else 16)
        } else {
            dirty
        }
        // The mask 0x93 keeps bits 0x80, 0x10, 0x02 and 0x01. With changed 0x80 and both checks
        // false, flags is 0x92 = 146, so this branch then hinges on composerImpl.A().
        if ((flags and 0x93) == 146 && composerImpl.A()) {
            composerImpl.P()
        } else {
            val entry = entries[position] as HistoryEntry
            composerImpl.U(568142823)
            // getValue throws NoSuchElementException when focusPairs holds no pair for entry.id.
            val pair = (focusPairs as Map<Any?, Any?>).getValue(entry.id) as Pair<*, *>
            val first = pair.first as d0.p_2
            val second = pair.second as d0.p_2
            val entryChanged = composerImpl.g(entry)
            var onClick = composerImpl.K()
            if (entryChanged || onClick === M.m_2.a) {
                onClick = EntryAction(selection, 0, entry)
                composerImpl.d0(onClick)
            }
            HistoryComponents.HistoryEntryRow(entry, onSelect, onClick as () -> Any?, first, second, composerImpl, 0)
            composerImpl.r(false)
        }
        return Unit
    }
}
