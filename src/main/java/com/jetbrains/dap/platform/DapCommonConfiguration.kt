/*
 * Bundles the debug-start command provider and the DAP plugin modules into one language-server
 * configuration piece.
 */
package com.jetbrains.dap.platform

import com.jetbrains.dap.platform.debug.LSStartDebugCommandDescriptorProvider
import com.jetbrains.ls.api.features.dap.DapPluginsProvider
import com.jetbrains.ls.api.features.language.LSConfigurationPiece

val DapCommonConfiguration: LSConfigurationPiece = LSConfigurationPiece(
  listOf(
    LSStartDebugCommandDescriptorProvider,
    DapPluginsProvider(
      listOf(xDebuggerModules, dapPlugin),
    ),
  ),
)
