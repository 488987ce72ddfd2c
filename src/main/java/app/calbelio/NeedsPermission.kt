/*
 * An UpdateState subtype that carries an UpdateManifest and gets data-class equality and copy.
 */
package app.calbelio

data class NeedsPermission(val manifest: UpdateManifest) : UpdateState()
