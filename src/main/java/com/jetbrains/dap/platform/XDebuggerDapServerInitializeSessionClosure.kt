package com.jetbrains.dap.platform

import com.intellij.xdebugger.impl.XDebugSessionImpl
import kotlinx.coroutines.CoroutineScope

/**
 * Ties one session's event stream to the server; the scope passed in is not used.
 */
internal class XDebuggerDapServerInitializeSessionClosure(
  private val session: XDebugSessionImpl,
  private val server: XDebuggerDapServer,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Runs until the session's event flow ends after it stops.
    server.collectSessionEvents(session)
  }
}
