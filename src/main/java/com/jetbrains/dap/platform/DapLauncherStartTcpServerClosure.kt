package com.jetbrains.dap.platform

import com.jetbrains.lsp.implementation.LspConnection
import kotlinx.coroutines.CoroutineScope

/**
 * Binds the per-client handler to one accepted connection, so each client gets its own call.
 */
internal class DapLauncherStartTcpServerClosure(
  private val onClient: suspend CoroutineScope.(LspConnection) -> Unit,
  private val lspConnection: KtorDapConnection,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Runs the handler in the per-client scope, so the socket stays open until it is done.
    scope.invokeOnClient(onClient, lspConnection)
  }
}
