package com.jetbrains.dap.platform

import com.jetbrains.lsp.implementation.LspConnection
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

/**
 * The DAP client's byte streams over the accepted socket; autoFlush sends each write at once, so
 * no response waits in a buffer.
 */
internal class KtorDapConnection(socket: Socket) : LspConnection {
  /**
   * Both channels are opened once, so input and output stay bound to this one socket for the
   * connection's life.
   */
  override val input: ByteReadChannel = socket.openReadChannel()
  override val output: ByteWriteChannel = socket.openWriteChannel(autoFlush = true)
}
