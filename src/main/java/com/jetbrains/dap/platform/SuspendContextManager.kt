package com.jetbrains.dap.platform

import com.intellij.xdebugger.impl.rpc.models.XSuspendContextModel
import com.intellij.xdebugger.impl.rpc.models.findValue
import com.jetbrains.dap.platform.adapter.XDebuggerAdapter
import com.jetbrains.dap.protocol.StackFrameId

/**
 * The state of one pause. Its managers run in the pause's scope, so their caches and
 * subscriptions end when the session resumes or stops.
 */
internal class SuspendContextManager(
  adapter: XDebuggerAdapter,
  val suspendContextModel: XSuspendContextModel,
  invalidationManager: DapClientInvalidationManager,
) {
  /**
   * Both managers share the pause's scope and the same invalidation manager, so invalidations from
   * this pause reach the same client.
   */
  val variablesManager = DapVariablesManager(suspendContextModel.coroutineScope, invalidationManager)
  val evaluateManager = DapEvaluateManager(suspendContextModel.coroutineScope, invalidationManager)
  val smartStepIntoManager = DapSmartStepIntoManager(suspendContextModel)
  val completionsManager = DapCompletionsSupport(adapter, suspendContextModel)

  /** Drops the frame through the debug process, which then stops at the frame's first line again. */
  suspend fun restartFrame(frameId: StackFrameId) {
    // An unknown frame number throws inside fromDapId, while a frame that can no longer be found
    // returns quietly.
    val frame = frameId.fromDapId().findValue() ?: return
    // When the debug process has no drop-frame handler, nothing is dropped and nothing is
    // reported.
    suspendContextModel.session.debugProcess.dropFrameHandler?.drop(frame.stackFrame)
  }
}
