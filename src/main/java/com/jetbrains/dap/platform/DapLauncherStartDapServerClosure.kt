package com.jetbrains.dap.platform

import com.jetbrains.ls.api.core.DapContext
import com.jetbrains.lsp.implementation.LspConnection

/**
 * Hands one accepted client connection to the debug context that serves DAP over it.
 */
internal class DapLauncherStartDapServerClosure(
  private val clientConnection: LspConnection,
) : suspend (DapContext) -> Unit {
  override suspend fun invoke(context: DapContext) {
    // Serves the client inside the debug context, so the server is bound to the context's project.
    context.runDapServerFor(clientConnection)
  }
}
