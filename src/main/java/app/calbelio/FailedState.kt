/*
 * Update state for a failure: an optional manifest and a message, equal and hashed by both.
 */
package app.calbelio

class FailedState(val manifest: ManifestData?, val message: String) : UpdateState() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        val o = other as? FailedState ?: return false

        if (manifest != o.manifest) return false
        if (message != o.message) return false

        return true
    }

    override fun hashCode(): Int {
        // A null manifest contributes 0, so manifest-less failures with equal messages hash alike.
        var result = manifest?.hashCode() ?: 0
        result = 31 * result + message.hashCode()

        return result
    }

    override fun toString() = "Failed(manifest=$manifest, message=$message)"
}
