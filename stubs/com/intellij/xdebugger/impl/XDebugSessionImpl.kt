// Stand-in for the host platform: the debugger manager and a debug session over a debug process.
package com.intellij.xdebugger.impl

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.project.Project
import com.intellij.platform.debugger.impl.rpc.XDebugSessionId
import com.intellij.platform.debugger.impl.rpc.XDebuggerSessionEvent
import com.intellij.platform.debugger.impl.rpc.XSuspendContextDto
import com.intellij.platform.debugger.impl.rpc.XSuspendData
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.rpc.models.XSuspendContextModel
import com.intellij.xdebugger.impl.rpc.models.nextUid
import com.intellij.xdebugger.impl.rpc.models.register
import com.intellij.xdebugger.stepping.XSmartStepIntoVariant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

class XDebuggerManagerImpl(private val project: Project) : XDebuggerManager() {
  override val breakpointManager = XBreakpointManager()

  override fun startSession(starter: XDebugProcessStarter): XDebugSession = XDebugSessionImpl(project, starter)

  /** The host loads saved breakpoints here; nothing is saved in this stand-in. */
  fun noStateLoaded() {}
}

class XDebugSessionImpl(override val project: Project, starter: XDebugProcessStarter) : XDebugSession {
  val id = XDebugSessionId(nextUid())
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /** Kept until the one collector reads them, so no event is lost before it starts. */
  internal val events = Channel<XDebuggerSessionEvent>(Channel.UNLIMITED)

  @Volatile var suspendContextModel: XSuspendContextModel? = null
    private set

  /** Where the active stack's top frame stands while paused. */
  @Volatile var currentPosition: XSourcePosition? = null
    private set

  val debugProcess: XDebugProcess = starter.start(this)

  init {
    register(coroutineScope, id, this)
    debugProcess.processHandler.addProcessListener(object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) {
        events.trySend(XDebuggerSessionEvent.SessionStopped)
        events.close()
        coroutineScope.cancel()
      }
    })
  }

  override fun positionReached(suspendContext: XSuspendContext) {
    val model = XSuspendContextModel(suspendContext, this)
    val stack = suspendContext.activeExecutionStack
    currentPosition = runBlocking { stack?.computeStackFrames()?.firstOrNull()?.sourcePosition }
    suspendContextModel = model
    val suspendData = XSuspendData(XSuspendContextDto(model.id), stack?.let { model.stackModel(it).dto })
    events.trySend(XDebuggerSessionEvent.SessionPaused(suspendData))
  }

  fun resume() = resumeWith { debugProcess.resume(it) }

  /**
   * ignoreBreakpoints is ignored here, so breakpoints stay active during the step; the platform
   * disables them for the step when it is true.
   */
  fun stepOver(@Suppress("UNUSED_PARAMETER") ignoreBreakpoints: Boolean) = resumeWith { debugProcess.startStepOver(it) }

  override fun stepInto() = resumeWith { debugProcess.startStepInto(it) }

  fun stepOut() = resumeWith { debugProcess.startStepOut(it) }

  fun smartStepInto(variant: XSmartStepIntoVariant) = resumeWith { debugProcess.smartStepIntoHandler?.startStepInto(variant, it) }

  fun pause() = debugProcess.startPausing()

  fun stop() {
    debugProcess.stop()
    debugProcess.processHandler.destroyProcess()
  }

  /** The pause ends (its models with it) and resumed is sent before the process runs on. */
  private fun resumeWith(action: (XSuspendContext) -> Unit) {
    val model = synchronized(this) { suspendContextModel.also { suspendContextModel = null; currentPosition = null } } ?: return
    model.coroutineScope.cancel()
    events.trySend(XDebuggerSessionEvent.SessionResumed)
    action(model.suspendContext)
  }
}
