/*
 * Exposes the shared DAP configuration piece as a language server extension.
 */
package com.jetbrains.dap.platform

import com.jetbrains.ls.api.features.LanguageServerExtension
import com.jetbrains.ls.api.features.language.LSConfigurationPiece

class DapCommonServerExtension : LanguageServerExtension {
  override val configuration: LSConfigurationPiece
    get() = DapCommonConfiguration
}
