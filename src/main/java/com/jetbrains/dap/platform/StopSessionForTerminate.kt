package com.jetbrains.dap.platform

import com.intellij.xdebugger.impl.XDebugSessionImpl

/**
 * Stops [sessionToStop], if any, in response to a DAP "terminate".
 */
internal suspend fun stopSessionForTerminate(sessionToStop: XDebugSessionImpl?) {
  // With no session, terminate does nothing and returns normally.
  sessionToStop?.stop()
}
