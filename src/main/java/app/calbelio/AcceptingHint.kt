package app.calbelio

import com.calbelio.app.R

/** What /info says while casting is turned off. */
object AcceptingHint {
    fun message(): String = AppContext.getResourceString(R.string.accepting_hint)
}
