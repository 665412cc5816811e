/*
 * Feeds each event of the session's events flow, in order, into a SessionEventCollector bound to
 * this server, suspending while the flow is collected.
 */
package com.jetbrains.dap.platform

import com.intellij.platform.debugger.impl.backend.getSessionEventsFlow
import com.intellij.xdebugger.impl.XDebugSessionImpl

internal suspend fun XDebuggerDapServer.collectSessionEvents(xDebugSession: XDebugSessionImpl) {
  val sessionEventsFlow = xDebugSession.getSessionEventsFlow()
  sessionEventsFlow.collect(SessionEventCollector(this))
}
