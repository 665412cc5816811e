package com.jetbrains.dap.platform

import com.intellij.xdebugger.impl.XDebugSessionImpl

/**
 * Stops the active debug [sessionToStop], if any, in response to a DAP "disconnect".
 */
internal suspend fun stopSessionForDisconnect(sessionToStop: XDebugSessionImpl?) {
  // A null session means nothing is running, so disconnect does nothing.
  sessionToStop?.stop()
}
