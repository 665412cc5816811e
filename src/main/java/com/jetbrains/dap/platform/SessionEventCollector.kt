/*
 * Turns platform debugger session events into DAP events and keeps the server's suspend state in
 * step with them. A pause installs a new SuspendContextManager and sends stopped. A resume clears
 * the manager and sends continued. A stop clears it, drops the session, may stop the server and
 * sends terminated; all other event kinds are ignored.
 */
package com.jetbrains.dap.platform

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.debugger.impl.rpc.XDebuggerSessionEvent
import com.intellij.platform.debugger.impl.rpc.XDebuggerSessionEvent.BeforeSessionResume
import com.intellij.platform.debugger.impl.rpc.XDebuggerSessionEvent.BreakpointsMuted
import com.intellij.platform.debugger.impl.rpc.XDebuggerSessionEvent.SessionPaused
import com.intellij.platform.debugger.impl.rpc.XDebuggerSessionEvent.SessionResumed
import com.intellij.platform.debugger.impl.rpc.XDebuggerSessionEvent.SessionStopped
import com.intellij.platform.debugger.impl.rpc.XDebuggerSessionEvent.SettingsChanged
import com.intellij.platform.debugger.impl.rpc.XDebuggerSessionEvent.StackFrameChanged
import com.intellij.xdebugger.impl.rpc.models.findValue
import com.jetbrains.dap.protocol.ContinuedEventArguments
import com.jetbrains.dap.protocol.StopReason
import com.jetbrains.dap.protocol.StoppedEventArguments
import com.jetbrains.dap.protocol.ThreadId

import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs under the server's class, so these traces share the server's log category.
 */
private val logger = Logger.getInstance(XDebuggerDapServer::class.java)

internal class SessionEventCollector(private val server: XDebuggerDapServer) : FlowCollector<XDebuggerSessionEvent> {
  override suspend fun emit(value: XDebuggerSessionEvent) {
    when (value) {
      is SessionPaused -> {
        val currentSuspendData = value.suspendData
        // Any null link in this chain yields no model, and then the previous manager is left in
        // place.
        val model = currentSuspendData?.suspendContextDto?.id?.findValue()
        if (model != null) {
          server.suspendContextManager.set(SuspendContextManager(server.adapter, model, server.invalidationManager))
        }
        logger.trace("session paused")
        // Sent even when no model was found; the reason is always Breakpoint and the thread id is
        // null when the pause carries no execution stack.
        server.clientProxy.stopped(
          StoppedEventArguments(
            reason = StopReason.Breakpoint,
            allThreadsStopped = true,
            threadId = currentSuspendData?.executionStack?.executionStackId?.let { ThreadId(it.dapId()) })
        )
      }

      is SessionResumed -> {
        // Cleared so that variables, evaluate and similar requests answer empty until the next
        // pause installs a manager.
        server.suspendContextManager.set(null)
        logger.trace("session resumed")
        server.clientProxy.continued(ContinuedEventArguments(
          threadId = ThreadId(0),
          allThreadsContinued = true,
        ))
      }

      is SessionStopped -> {
        server.suspendContextManager.set(null)
        logger.trace("session stopped")
        // Cleared before stopping so the launch process listener sees no session; tryStopServer
        // does nothing once the client has asked for disconnect or terminate.
        server.session = null
        server.tryStopServer()
        // Guarded by a shared flag, so a terminated event already sent by another path is not sent
        // again.
        server.emitTerminatedOnce()
      }

      is StackFrameChanged, is BreakpointsMuted, is BeforeSessionResume, is SettingsChanged -> Unit
    }
  }
}
