package app.calbelio

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Failures delete the downloaded file so a rejected APK is never kept. Any exception but a
 * cancellation ends in FailedState with the manifest, so the user can retry.
 */
suspend fun ApkDownloadJob(controller: UpdateManager, manifest: UpdateManifest) {
    try {
        val context = controller.ctx
        val onProgress = DispatchFunction3(controller, 3, manifest)
        val file: File = withContext(Dispatchers.IO) {
            downloadWithProgress(manifest, context, onProgress)
        }
        // The checksum is checked before the signature, and the installer opens only after both
        // pass.
        if (!UpdateClient.checksumMatches(file, manifest.sha256)) {
            file.delete()
            controller.setState(FailedState(manifest, "下载的文件校验不通过（sha256 不符），已丢弃"))
            return
        }
        if (!UpdateClient.signatureMatches(controller.ctx, file)) {
            file.delete()
            controller.setState(FailedState(manifest, "包的签名与当前应用不一致，装不上；请到官网手动下载"))
            return
        }
        // State and busy are cleared before the installer opens.
        controller.setState(FallbackPolicy.INSTANCE)
        controller.setBusy(false)
        UpdateClient.openApk(controller.ctx, file)
    } catch (e: CancellationException) {
        // A cancelled job, such as one whose screen is gone, stops here and is no failure.
        throw e
    } catch (e: Exception) {
        val s = UpdateClient.errorMessage(e)
        controller.setState(FailedState(manifest, s))
    }
}
