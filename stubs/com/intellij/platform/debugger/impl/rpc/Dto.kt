// Stand-in for the host platform: the debugger's ids, DTOs and events between backend and UI.
package com.intellij.platform.debugger.impl.rpc

import com.intellij.ide.rpc.util.TextRangeDto
import com.intellij.ide.vfs.VirtualFileId
import com.intellij.lang.Language
import com.intellij.xdebugger.evaluation.EvaluationMode

/** A frame's locals or a value's children. */
sealed interface XContainerId

data class XDebugSessionId(val uid: Long)
data class XSuspendContextId(val uid: Long)
data class XExecutionStackId(val uid: Long)
data class XStackFrameId(val uid: Long) : XContainerId
data class XValueId(val uid: Long) : XContainerId
data class XSmartStepIntoTargetId(val uid: Long)

data class XValueSerializedPresentation(val value: String, val type: String?, val hasChildren: Boolean)
data class XValueDto(val id: XValueId)
/**
 * Holds only the value's id here; the platform's type also carries its presentation, which this
 * stub leaves out.
 */
data class XValueDtoWithPresentation(val value: XValueDto)
data class XExpressionDto(val expression: String, val language: Language?, val customInfo: String?, val mode: EvaluationMode)

data class XSuspendContextDto(val id: XSuspendContextId)
data class XExecutionStackDto(val executionStackId: XExecutionStackId, val displayName: String)
data class XSourcePositionDto(val line: Int, val fileId: VirtualFileId)
data class XStackFramePresentationFragment(val text: String)
data class XStackFramePresentation(val fragments: List<XStackFramePresentationFragment>)
data class XStackFrameDto(val stackFrameId: XStackFrameId, val sourcePosition: XSourcePositionDto?, val textPresentation: XStackFramePresentation)
data class XSmartStepIntoTargetDto(val id: XSmartStepIntoTargetId, val text: String, val textRange: TextRangeDto?)
data class XSuspendData(val suspendContextDto: XSuspendContextDto, val executionStack: XExecutionStackDto?)

sealed interface XDebuggerSessionEvent {
  class SessionPaused(val suspendData: XSuspendData?) : XDebuggerSessionEvent
  object SessionResumed : XDebuggerSessionEvent
  object SessionStopped : XDebuggerSessionEvent
  object StackFrameChanged : XDebuggerSessionEvent
  object BreakpointsMuted : XDebuggerSessionEvent
  object BeforeSessionResume : XDebuggerSessionEvent
  object SettingsChanged : XDebuggerSessionEvent
}

sealed interface XExecutionStacksEvent
class NewExecutionStacksEvent(val stacks: List<XExecutionStackDto>, val last: Boolean) : XExecutionStacksEvent
class ErrorOccurredEvent(val errorMessage: String) : XExecutionStacksEvent

sealed interface XStackFramesEvent {
  class XNewStackFrames(val frames: List<XStackFrameDto>, val last: Boolean) : XStackFramesEvent
  class ErrorOccurred(val errorMessage: String) : XStackFramesEvent
  object NewPresentation : XStackFramesEvent
}

sealed interface XValueComputeChildrenEvent {
  class AddChildren(val names: List<String>, val children: List<XValueDto>, val isLast: Boolean) : XValueComputeChildrenEvent
  object TooManyChildren : XValueComputeChildrenEvent
  class SetErrorMessage(val message: String) : XValueComputeChildrenEvent
}

sealed interface XEvaluationResult {
  class Evaluated(val xValue: XValueDtoWithPresentation) : XEvaluationResult
  class EvaluationError(val errorMessage: String) : XEvaluationResult
  class InvalidExpression(val error: String) : XEvaluationResult
}

sealed interface SetValueResult {
  object Success : SetValueResult
  class ErrorOccurred(val message: String?) : SetValueResult
}
