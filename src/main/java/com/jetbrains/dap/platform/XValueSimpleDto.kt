package com.jetbrains.dap.platform

import com.intellij.platform.debugger.impl.rpc.XValueSerializedPresentation
import com.intellij.xdebugger.impl.rpc.models.BackendXValueModel
import com.jetbrains.dap.protocol.Variable
import com.jetbrains.dap.protocol.VariablesReference
import kotlinx.coroutines.flow.Flow

/**
 * Pairs a value name with its backend model; data class gives value equality.
 */
data class XValueSimpleDto(val name: String, val model: BackendXValueModel)

/**
 * The DAP variable from the presentation that [pick] chooses; only a value with children gets a
 * reference to them.
 */
internal suspend fun XValueSimpleDto.toDap(pick: suspend (Flow<XValueSerializedPresentation>) -> XValueSerializedPresentation): Variable {
  val presentation = pick(model.presentation)
  val reference = if (presentation.hasChildren) dapVariableId(model.id) else VariablesReference(0)
  return Variable(name, presentation.value, presentation.type, reference)
}
