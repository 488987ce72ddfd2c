/*
 * Pipeline step that, for kind 0, finishes the pipeline when RequestGuard rejects the call; other
 * kinds do nothing.
 */
package app.calbelio

import io.ktor.server.application.PipelineCall
import io.ktor.util.pipeline.PipelineContext

class SuspendTask(private val kind: Int) {
    suspend fun invoke(scope: PipelineContext<Unit, PipelineCall>) {
        when (kind) {
            0 -> { val ctx = scope.context; if (!RequestGuard.checkRequest(ctx)) scope.finish() }
        }
    }
}
