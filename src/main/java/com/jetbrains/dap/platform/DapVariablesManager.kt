/*
 * Serves Debug Adapter Protocol variable and set-variable requests from IntelliJ debugger values.
 * The child values of each container are loaded through a closure and cached per container id in
 * an async Caffeine cache. The loads run as coroutines in suspendScope. getVariables and
 * setVariable both read through that cache, and setVariable picks its target by name before
 * sending the new value through XDebuggerValueModifierApi. The whole cache is cleared when
 * suspendScope is cancelled.
 */
package com.jetbrains.dap.platform

import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.platform.debugger.impl.rpc.SetValueResult
import com.intellij.platform.debugger.impl.rpc.XContainerId
import com.intellij.platform.debugger.impl.rpc.XDebuggerValueModifierApi
import com.intellij.platform.debugger.impl.rpc.XExpressionDto
import com.intellij.platform.debugger.impl.rpc.XValueApi
import com.intellij.platform.debugger.impl.rpc.XValueComputeChildrenEvent
import com.intellij.util.awaitCancellationAndInvoke
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.jetbrains.dap.protocol.SetVariableArguments
import com.jetbrains.dap.protocol.SetVariableResponse
import com.jetbrains.dap.protocol.Variable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch

class DapVariablesManager(private val suspendScope: CoroutineScope, internal val invalidationManager: DapClientInvalidationManager) {
  // Cache loads run as coroutines in the suspend scope
  private val xValuesCache = Caffeine.newBuilder()
    .executor() { command -> suspendScope.launch { command.run() } }
    .buildAsync<XContainerId, List<XValueSimpleDto>>()

  init {
    // Drop all cached children once the scope is cancelled
    suspendScope.awaitCancellationAndInvoke {
      // The synchronous view lets the non-suspending cancellation callback clear every entry at
      // once.
      xValuesCache.synchronous().invalidateAll()
    }
  }

  private suspend fun getChildXValues(containerId: XContainerId): List<XValueSimpleDto> {
    // Caffeine's async get hands concurrent callers for the same id one shared future, so each
    // container is loaded once until it is invalidated; await suspends until that future
    // completes.
    return xValuesCache.get(containerId) { id, _ -> suspendScope.future(block = DapVariablesManagerGetChildXValuesClosure(this, id)) }.await()
  }

  suspend fun getVariables(containerId: XContainerId): List<Variable> {
    return getChildXValues(containerId).map { it.toDap(DapVariablesManagerGetVariablesClosure()) }
  }

  suspend fun setVariable(args: SetVariableArguments): SetVariableResponse {
    // A reference that fromDapId cannot map back to a container fails the request with an
    // IllegalStateException.
    val containerId = args.variablesReference.fromDapId() ?: error("Unknown variablesReference: ${args.variablesReference}")
    val variables = getChildXValues(containerId)
    // Matching is by exact name, and the first match wins if two children share a name.
    val target = variables.find { it.name == args.name } ?: error("Variable not found: ${args.name}")

    val expression = XExpressionDto(
      args.value,
      null,
      null,
      EvaluationMode.EXPRESSION,
    )
    val result = XDebuggerValueModifierApi.getInstance().setValue(target.model.id, expression).await()

    // The when covers both result kinds, and a failed assignment becomes an IllegalStateException
    // carrying the debugger's message.
    when (result) {
      is SetValueResult.Success -> {
        val updated = target.toDap(DapVariablesManagerSetVariableUpdatedVariableClosure())
        return SetVariableResponse(updated.value, updated.type, updated.variablesReference)
      }
      is SetValueResult.ErrorOccurred -> error(result.message.toString())
    }
  }

  internal fun List<XValueSimpleDto>.subscribeOnPresentationChange(onChange: () -> Unit) {
    // One coroutine is launched per value in suspendScope, so every subscription ends when that
    // scope is cancelled.
    this.forEach { xValueSimpleDto -> suspendScope.launch(block = DapVariablesManagerSubscribeOnPresentationChangeClosure(xValueSimpleDto, onChange)) }
  }

  internal suspend fun collectChildren(xValueId: XContainerId, cs: CoroutineScope): List<XValueSimpleDto> {
    val computeChildren: Flow<XValueComputeChildrenEvent> = XValueApi.getInstance().computeChildren(xValueId)
    return collectVariables(computeChildren, cs)
  }

  internal suspend fun collectVariables(flow: Flow<XValueComputeChildrenEvent>, cs: CoroutineScope): List<XValueSimpleDto> {
    val done = CompletableDeferred<Unit>()
    val result = mutableListOf<XValueSimpleDto>()
    // The flow is collected in cs; completion of all children is signalled through done
    cs.launch(block = DapVariablesManagerCollectVariablesClosure(flow, result, done))
    // The list is returned only after the launched collector completes done; until then this call
    // stays suspended.
    done.await()
    return result
  }
}
