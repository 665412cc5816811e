// Stand-in for the language-server host's extension point, found with java.util.ServiceLoader.
package com.jetbrains.ls.api.features

import com.jetbrains.ls.api.features.language.LSConfigurationPiece

interface LanguageServerExtension {
  val configuration: LSConfigurationPiece
}
