/*
 * Runs stopSessionForDisconnect on the session given at construction, which may be null, when
 * invoked with a coroutine scope.
 */
package com.jetbrains.dap.platform

import com.intellij.xdebugger.impl.XDebugSessionImpl
import kotlinx.coroutines.CoroutineScope

internal class XDebuggerDapServerDisconnectClosure(
  private val sessionToStop: XDebugSessionImpl?,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    stopSessionForDisconnect(sessionToStop)
  }
}
