// Stand-in for the host platform: the backend's models of a paused session, found by their ids.
package com.intellij.xdebugger.impl.rpc.models

import com.intellij.ide.vfs.rpcId
import com.intellij.platform.debugger.impl.rpc.XDebugSessionId
import com.intellij.platform.debugger.impl.rpc.XExecutionStackDto
import com.intellij.platform.debugger.impl.rpc.XExecutionStackId
import com.intellij.platform.debugger.impl.rpc.XSmartStepIntoTargetId
import com.intellij.platform.debugger.impl.rpc.XSourcePositionDto
import com.intellij.platform.debugger.impl.rpc.XStackFrameDto
import com.intellij.platform.debugger.impl.rpc.XStackFrameId
import com.intellij.platform.debugger.impl.rpc.XStackFramePresentation
import com.intellij.platform.debugger.impl.rpc.XStackFramePresentationFragment
import com.intellij.platform.debugger.impl.rpc.XSuspendContextId
import com.intellij.platform.debugger.impl.rpc.XValueId
import com.intellij.platform.debugger.impl.rpc.XValueSerializedPresentation
import com.intellij.platform.util.coroutines.childScope
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.stepping.XSmartStepIntoVariant
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job

private val models = ConcurrentHashMap<Any, Any>()
private val uids = AtomicLong()

internal fun nextUid() = uids.incrementAndGet()

/** [model] is found by [id] until [scope] ends. */
internal fun <T : Any> register(scope: CoroutineScope, id: Any, model: T): T {
  models[id] = model
  scope.coroutineContext.job.invokeOnCompletion { models.remove(id) }
  return model
}

fun XDebugSessionId.findValue() = models[this] as? XDebugSessionImpl
fun XSuspendContextId.findValue() = models[this] as? XSuspendContextModel
fun XExecutionStackId.findValue() = models[this] as? XExecutionStackModel
fun XStackFrameId.findValue() = models[this] as? XStackFrameModel
@Suppress("UNCHECKED_CAST")
fun XSmartStepIntoTargetId.findValue() = models[this] as? Pair<XDebugSessionImpl, XSmartStepIntoVariant>

/** One pause; its scope, and every model under it, ends when the session resumes or stops. */
class XSuspendContextModel(val suspendContext: XSuspendContext, val session: XDebugSessionImpl) {
  val id = XSuspendContextId(nextUid())
  val coroutineScope = session.coroutineScope.childScope("XSuspendContextModel")
  private val stackModels = IdentityHashMap<XExecutionStack, XExecutionStackModel>()

  init {
    register(coroutineScope, id, this)
  }

  /** The same stack keeps the same model, so the stopped thread's id matches the threads list. */
  fun stackModel(stack: XExecutionStack) = synchronized(stackModels) { stackModels.getOrPut(stack) { XExecutionStackModel(stack, this) } }
}

class XExecutionStackModel(val executionStack: XExecutionStack, val suspendContextModel: XSuspendContextModel) {
  val id = XExecutionStackId(nextUid())
  val dto get() = XExecutionStackDto(id, executionStack.displayName)

  /** Computed once, so a frame keeps its id across stackTrace requests. */
  val frames = suspendContextModel.coroutineScope.async(start = CoroutineStart.LAZY) {
    executionStack.computeStackFrames().map { XStackFrameModel(it, suspendContextModel) }
  }

  init {
    register(suspendContextModel.coroutineScope, id, this)
  }
}

class XStackFrameModel(val stackFrame: XStackFrame, val suspendContextModel: XSuspendContextModel) {
  val id = XStackFrameId(nextUid())
  val dto = XStackFrameDto(
    id,
    stackFrame.sourcePosition?.let { XSourcePositionDto(it.line, it.file.rpcId()) },
    XStackFramePresentation(listOf(XStackFramePresentationFragment(stackFrame.presentation()))),
  )

  init {
    register(suspendContextModel.coroutineScope, id, this)
  }
}

class BackendXValueModel(val id: XValueId, val xValue: XValue, val suspendContextModel: XSuspendContextModel, presentation: XValueSerializedPresentation) {
  /** Gets the new presentation when the value changes. */
  val presentation = MutableStateFlow(presentation)

  companion object {
    fun findById(id: XValueId) = models[id] as? BackendXValueModel

    suspend fun create(xValue: XValue, suspendContextModel: XSuspendContextModel): BackendXValueModel {
      val id = XValueId(nextUid())
      return register(suspendContextModel.coroutineScope, id, BackendXValueModel(id, xValue, suspendContextModel, xValue.computePresentation()))
    }
  }
}
