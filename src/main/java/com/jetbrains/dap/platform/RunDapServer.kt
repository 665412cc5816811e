/*
 * Hands runDapServer the client connection and a factory that builds a DapServer from the protocol
 * scope, this context's project and the client.
 */
package com.jetbrains.dap.platform

import com.jetbrains.dap.impl.runDapServer
import com.jetbrains.ls.api.core.DapContext
import com.jetbrains.ls.api.core.project
import com.jetbrains.lsp.implementation.LspConnection

internal suspend fun DapContext.runDapServerFor(clientConnection: LspConnection) {
  runDapServer(clientConnection) { protocolScope, client ->
    DapServer(protocolScope, this.project, client)
  }
}
