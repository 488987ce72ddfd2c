package app.calbelio

/** True for entries whose [Meta.ts] lies more than three days before [now]. */
fun OlderThanFilter(now: Long): (Meta) -> Boolean = {
       p1 -> now - p1.ts > 3L * 24 * 60 * 60 * 1000
    }
