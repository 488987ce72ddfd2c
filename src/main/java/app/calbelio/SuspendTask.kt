package app.calbelio

import kotlin.reflect.typeOf

class SuspendTask(private val kind: Int) {
    suspend fun invoke(scope: pipeline.PipelineScope) {
        when (kind) {
            // finish stops the pipeline when RequestGuard refuses the call.
            0 -> { val ctx = scope.context as server.ServerCall; if (!RequestGuard.allow(ctx)) scope.finish() }
            1 -> { val ctx = scope.context as server.ServerCall
                // Responds only if nothing has handled the call yet. The status is the response
                // status, then the stored status attribute, then NotFound.
                if (!server.CallState.isHandled(ctx)) ctx.respond(ctx.response().status() ?: (ctx.attributes().getOrNull(status.StatusKeys.statusKey) ?: http.StatusCode.NotFound),
                    typeinfo.TypeDescriptor(http.StatusCode::class, try { typeOf<http.StatusCode>() } catch (e: Throwable) { null })) }
            2 -> handlers.PipelineHandlers.handle(scope)
            else -> { try { scope.proceed() } catch (e: errors.RequestException) {
                (scope.context as server.ServerCall).respond(http.StatusCode.BadRequest,
                    typeinfo.TypeDescriptor(http.StatusCode::class, try { typeOf<http.StatusCode>() } catch (e: Throwable) { null })) } }
        }
    }
}
