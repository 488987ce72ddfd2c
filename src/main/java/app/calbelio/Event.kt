/*
 * Queued event record with sequence number, timestamp, kind and payload string, equal and hashed
 * by all four.
 */
package app.calbelio

/** QueuedEvent is an older name of Event. */
typealias QueuedEvent = Event

class Event(val seq: Long, val at: Long, val kind: String, val data: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        val o = other as? Event ?: return false

        if (seq != o.seq) return false
        if (at != o.at) return false
        if (kind != o.kind) return false
        if (data != o.data) return false

        return true
    }

    override fun hashCode(): Int {
        // Long.hashCode folds the upper and lower 32 bits together, so distinct sequence numbers
        // can share a hash.
        var result = seq.hashCode()
        result = 31 * result + at.hashCode()
        result = 31 * result + kind.hashCode()
        result = 31 * result + data.hashCode()

        return result
    }

    /**
     * The printed form uses the short name Ev.
     */
    override fun toString() = "Ev(seq=$seq, at=$at, kind=$kind, data=$data)"
}
