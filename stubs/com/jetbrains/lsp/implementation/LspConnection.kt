// Stand-in for the LSP library's connection: the byte streams to and from one client.
package com.jetbrains.lsp.implementation

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

interface LspConnection {
  val input: ByteReadChannel
  val output: ByteWriteChannel
}
