// Stand-in for the host platform: the backend APIs, answering from the debug process's current pause.
package com.intellij.platform.debugger.impl.rpc

import com.intellij.ide.rpc.util.rpcId
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.intellij.xdebugger.impl.evaluate.XEvaluationOrigin
import com.intellij.xdebugger.impl.rpc.models.BackendXValueModel
import com.intellij.xdebugger.impl.rpc.models.findValue
import com.intellij.xdebugger.impl.rpc.models.nextUid
import com.intellij.xdebugger.impl.rpc.models.register
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

object XDebugSessionApi {
  /**
   * Returns this local object, so calls run in the same process; the platform resolves these APIs
   * as remote proxies.
   */
  fun getInstance() = this
  fun computeExecutionStacks(suspendContextId: XSuspendContextId): Flow<XExecutionStacksEvent> = flow<XExecutionStacksEvent> {
    val model = suspendContextId.findValue() ?: error("The program is not paused")
    val stacks = model.suspendContext.computeExecutionStacks().map { model.stackModel(it).dto }
    // All stacks go out in one event with last = true, where the platform can forward them over
    // several events as the debug process adds them.
    emit(NewExecutionStacksEvent(stacks, last = true))
  }.catch { emit(ErrorOccurredEvent(it.message.toString())) }

  /** The calls at the current position, or null when the session can't step into one. */
  suspend fun computeSmartStepTargets(sessionId: XDebugSessionId): List<XSmartStepIntoTargetDto>? {
    val session = sessionId.findValue() ?: return null
    val model = session.suspendContextModel ?: return null
    val position = session.currentPosition ?: return null
    val variants = session.debugProcess.smartStepIntoHandler?.computeSmartStepVariants(position) ?: return null
    return variants.map {
      val id = XSmartStepIntoTargetId(nextUid())
      register(model.coroutineScope, id, session to it)
      XSmartStepIntoTargetDto(id, it.text, it.highlightRange?.rpcId())
    }
  }

  fun smartStepInto(targetId: XSmartStepIntoTargetId) {
    val (session, variant) = targetId.findValue() ?: return
    session.smartStepInto(variant)
  }
}

object XExecutionStackApi {
  fun getInstance() = this
  fun computeStackFrames(executionStackId: XExecutionStackId, firstFrameIndex: Int, @Suppress("UNUSED_PARAMETER") currentFrame: XStackFrameId?): Flow<XStackFramesEvent> = flow<XStackFramesEvent> {
    val stack = executionStackId.findValue() ?: error("The program is not paused")
    emit(XStackFramesEvent.XNewStackFrames(stack.frames.await().drop(firstFrameIndex).map { it.dto }, last = true))
  }.catch { emit(XStackFramesEvent.ErrorOccurred(it.message.toString())) }
}

object XValueApi {
  fun getInstance() = this
  /** A frame's `this` and locals, or a value's children, each registered as a value model. */
  fun computeChildren(containerId: XContainerId): Flow<XValueComputeChildrenEvent> = flow<XValueComputeChildrenEvent> {
    val (container, suspendContextModel) = when (containerId) {
      is XStackFrameId -> containerId.findValue()?.let { it.stackFrame to it.suspendContextModel }
      is XValueId -> BackendXValueModel.findById(containerId)?.let { it.xValue to it.suspendContextModel }
    } ?: error("The program is not paused")
    val children = container.computeChildren()
    val models = children.map { BackendXValueModel.create(it.second, suspendContextModel) }
    emit(XValueComputeChildrenEvent.AddChildren(children.map { it.first }, models.map { XValueDto(it.id) }, isLast = true))
  }.catch { emit(XValueComputeChildrenEvent.SetErrorMessage(it.message.toString())) }
}

object XDebuggerEvaluatorApi {
  fun getInstance() = this
  suspend fun evaluate(frameId: XStackFrameId, expression: String, @Suppress("UNUSED_PARAMETER") position: XSourcePositionDto?, @Suppress("UNUSED_PARAMETER") origin: XEvaluationOrigin): Deferred<XEvaluationResult> {
    val frame = frameId.findValue() ?: return CompletableDeferred(XEvaluationResult.EvaluationError("The program is not paused"))
    val result = try {
      val value = frame.stackFrame.evaluator?.evaluate(expression, frame.stackFrame.sourcePosition) ?: error("No evaluator for this frame")
      XEvaluationResult.Evaluated(XValueDtoWithPresentation(XValueDto(BackendXValueModel.create(value, frame.suspendContextModel).id)))
    } catch (e: Exception) {
      XEvaluationResult.EvaluationError(e.message ?: e.toString())
    }
    return CompletableDeferred(result)
  }
}

object XDebuggerValueModifierApi {
  fun getInstance() = this
  /** On success the value's model gets its new presentation. */
  suspend fun setValue(xValueId: XValueId, expression: XExpressionDto): Deferred<SetValueResult> {
    val model = BackendXValueModel.findById(xValueId) ?: return CompletableDeferred(SetValueResult.ErrorOccurred("The program is not paused"))
    val result = try {
      val modifier = model.xValue.modifier ?: error("The value can't be changed")
      modifier.setValue(XExpressionImpl(expression.expression, expression.language, expression.customInfo, expression.mode))
      model.presentation.value = model.xValue.computePresentation()
      SetValueResult.Success
    } catch (e: Exception) {
      SetValueResult.ErrorOccurred(e.message)
    }
    return CompletableDeferred(result)
  }
}
