/*
 * Finds the backend model of an evaluated value and calls onChange for each presentation it emits.
 */
package com.jetbrains.dap.platform

import com.intellij.platform.debugger.impl.rpc.XEvaluationResult
import com.intellij.xdebugger.impl.rpc.models.BackendXValueModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class DapEvaluateManagerSubscribeOnPresentationChangeClosure(
  private val evaluationResult: XEvaluationResult,
  private val onChange: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The cast throws for results that are not Evaluated. An unknown id, or a null presentation,
    // returns without calling onChange.
    val backendXValueModel = BackendXValueModel.findById(
      (evaluationResult as XEvaluationResult.Evaluated).xValue.value.id
    ) ?: return
    backendXValueModel.presentation?.collectLatest { onChange() }
  }
}
