/*
 * Runs the client callback in the caller's coroutine scope and passes the DAP connection as its
 * LspConnection.
 */
package com.jetbrains.dap.platform

import com.jetbrains.lsp.implementation.LspConnection
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.invokeOnClient(onClient: suspend (CoroutineScope, LspConnection) -> Unit, connection: KtorDapConnection) {
  onClient(this, connection)
}
