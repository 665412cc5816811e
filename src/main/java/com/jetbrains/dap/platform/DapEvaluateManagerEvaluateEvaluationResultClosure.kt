/*
 * Evaluates the expression stored in the cache key in the key's frame through the debugger
 * evaluator API, using an origin derived from the DAP context. If the context allows it, it also
 * links later presentation changes to variable invalidation before returning the result.
 */
package com.jetbrains.dap.platform

import com.intellij.platform.debugger.impl.rpc.XEvaluationResult
import com.intellij.platform.debugger.impl.rpc.XDebuggerEvaluatorApi
import com.jetbrains.dap.protocol.EvaluateContext
import com.jetbrains.dap.protocol.InvalidatedAreas
import kotlinx.coroutines.CoroutineScope

internal class DapEvaluateManagerEvaluateEvaluationResultClosure(
  private val manager: DapEvaluateManager,
  private val context: EvaluateContext?,
  private val key: DapEvaluateManager.EvaluateCacheKey,
) : suspend (CoroutineScope) -> XEvaluationResult {
  override suspend fun invoke(scope: CoroutineScope): XEvaluationResult {
    // The context may be null. toOrigin and canInvalidate are resolved as extensions inside the
    // manager's scope through with.
    val evaluationOrigin = with(manager) { context.toOrigin() }
    val api = XDebuggerEvaluatorApi.getInstance()
    val evaluation = api.evaluate(key.frameId, key.expression, null, evaluationOrigin).await()

    // Refresh variables whenever the evaluated value's presentation changes.
    if (with(manager) { context.canInvalidate() }) {
      with(manager) { evaluation.subscribeOnPresentationChange {
        manager.invalidationManager.invalidate(InvalidatedAreas.Variables)
      } }
    }

    return evaluation
  }
}
