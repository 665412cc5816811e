// Stand-in for the LSP library's position: zero-based line and character.
package com.jetbrains.lsp.protocol

data class Position(val line: Int, val character: Int)
