package app.calbelio

/** The state of the update flow (UpdateManager.state); the screens name its kinds Update*. */
abstract class UpdateState

typealias UpdateChecking = DefaultPolicy
typealias UpdateUpToDate = StrictPolicy
typealias UpdateAvailable = Available
typealias UpdateDownloading = DownloadingState
typealias UpdateNeedsPermission = NeedsPermission
typealias UpdateFailed = FailedState

/** A newer version is offered; [mandatory] when the installed one is below its minimum. */
data class Available(val manifest: UpdateManifest, val mandatory: Boolean) : UpdateState()
