/*
 * Evaluates debugger expressions for DAP evaluate requests and turns the results into
 * EvaluateResponse values. evaluate looks up or creates a future in a Caffeine async cache keyed
 * by expression and frame, and the cache runs its work inside suspendScope. Error results become a
 * message with no children, and evaluated values are converted through XValueSimpleDto. When
 * suspendScope is cancelled, every cache entry is dropped.
 */
package com.jetbrains.dap.platform

import com.github.benmanes.caffeine.cache.AsyncCache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.platform.debugger.impl.rpc.XEvaluationResult
import com.intellij.platform.debugger.impl.rpc.XStackFrameId
import com.intellij.platform.debugger.impl.rpc.XValueSerializedPresentation
import com.intellij.util.awaitCancellationAndInvoke
import com.intellij.xdebugger.impl.evaluate.XEvaluationOrigin
import com.intellij.xdebugger.impl.rpc.models.BackendXValueModel
import com.jetbrains.dap.protocol.EvaluateContext
import com.jetbrains.dap.protocol.EvaluateResponse
import com.jetbrains.dap.protocol.VariablesReference
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch

class DapEvaluateManager(
  private val suspendScope: CoroutineScope,
  internal val invalidationManager: DapClientInvalidationManager
) {
  /**
   * Equal expression text in a different frame is a different key, so it is evaluated separately.
   */
  internal data class EvaluateCacheKey(val expression: String, val frameId: XStackFrameId)
  internal val PRESENTATION_STABLE_DURATION: Duration = 200.toDuration(DurationUnit.MILLISECONDS)
  private val evaluateCache: AsyncCache<EvaluateCacheKey, XEvaluationResult> = Caffeine.newBuilder()
    .executor { suspendScope.launch(block = DapEvaluateManagerEvaluateCacheClosure(it)) } // run in coroutine scope, so tasks are canceled with it
    .buildAsync()

  init {
    // Clears entries whose futures belonged to the cancelled scope, so they are never served
    // again.
    suspendScope.awaitCancellationAndInvoke { evaluateCache.synchronous().invalidateAll() }
  }

  suspend fun evaluate(
    expression: String,
    frameId: XStackFrameId,
    context: EvaluateContext?
  ): EvaluateResponse {
    val cacheKey = EvaluateCacheKey(expression, frameId)
    // The mapping function runs only on a cache miss, so concurrent calls with an equal key await
    // one evaluation that captured the first caller's context.
    val future = evaluateCache.get(cacheKey) { key, _ ->
      suspendScope.future(block = DapEvaluateManagerEvaluateEvaluationResultClosure(this, context, key))
    }
    val evaluationResult = future.await()
    return evaluationResult.toDap(context)
  }

  /**
   * Only Hover maps to EDITOR; every other context, including null, maps to WATCH.
   */
  internal fun EvaluateContext?.toOrigin(): XEvaluationOrigin =
    if (this == EvaluateContext.Hover) XEvaluationOrigin.EDITOR else XEvaluationOrigin.WATCH

  /**
   * In DAP, a variablesReference of 0 means the result has no children to expand.
   */
  internal suspend fun XEvaluationResult.toDap(context: EvaluateContext?): EvaluateResponse = when (this) {
    is XEvaluationResult.Evaluated -> this.toDap(context)
    is XEvaluationResult.EvaluationError -> EvaluateResponse(this.errorMessage, variablesReference = VariablesReference(0))
    is XEvaluationResult.InvalidExpression -> EvaluateResponse(this.error, variablesReference = VariablesReference(0))
  }

  private suspend fun XEvaluationResult.Evaluated.toDap(context: EvaluateContext?): EvaluateResponse {
    // A value model that can no longer be found by id yields a fixed message instead of throwing.
    val xValueModel = BackendXValueModel.findById(xValue.value.id)
      ?: return EvaluateResponse("Could not evaluate expression", variablesReference = VariablesReference(0))
    val dto = XValueSimpleDto("result", xValueModel)
    // Watch and Variables take the closure handler; every other context, including null, goes
    // through awaitPresentationDoesntChange.
    val dapVariable = if (context.canInvalidate()) {
      dto.toDap(DapEvaluateManagerToDapDapVariableClosure())
    } else {
      dto.toDap { awaitPresentationDoesntChange(it) }
    }

    return EvaluateResponse(dapVariable.value, dapVariable.type, variablesReference = dapVariable.variablesReference)
  }

  internal fun EvaluateContext?.canInvalidate(): Boolean = this == EvaluateContext.Watch || this == EvaluateContext.Variables

  private suspend fun awaitPresentationDoesntChange(presentations: Flow<XValueSerializedPresentation>): XValueSerializedPresentation {
    // first suspends until one presentation arrives, and that presentation is returned if the
    // scope below never replaces it.
    val initialPresentation = presentations.first()
    val lastValue = AtomicReference(initialPresentation)

    // coroutineScope returns only after all its child coroutines finish, so lastValue is read only
    // after every update.
    coroutineScope(DapEvaluateManagerAwaitPresentationDoesntChangeClosure(presentations, lastValue, this))

    return lastValue.get()
  }

  internal fun XEvaluationResult.subscribeOnPresentationChange(onChange: () -> Unit) {
    // Error results launch nothing, so onChange is never called for them.
    if (this is XEvaluationResult.Evaluated) {
      suspendScope.launch(block = DapEvaluateManagerSubscribeOnPresentationChangeClosure(this, onChange))
    }
  }
}
