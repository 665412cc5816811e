package com.jetbrains.dap.platform.debug

import com.jetbrains.dap.platform.startDapServer
import com.jetbrains.ls.api.features.commands.LSCommandDescriptor
import com.jetbrains.ls.api.features.commands.LSCommandDescriptorProvider

/**
 * Offers the host one command that starts a DAP server in the host's scope and answers its port,
 * for the client to connect to.
 */
object LSStartDebugCommandDescriptorProvider : LSCommandDescriptorProvider {
  /**
   * The executor answers startDapServer's result, which tests read as the port. Each run of the
   * command starts its own server.
   */
  override val commandDescriptors: List<LSCommandDescriptor> = listOf(
    LSCommandDescriptor("Start Debug", "startDebug") { server, scope -> startDapServer(server, scope) },
  )
}
