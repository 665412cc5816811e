// Stand-in for the language-server host's commands: an entry offering named commands to run.
package com.jetbrains.ls.api.features.commands

import com.jetbrains.ls.api.core.LSServer
import com.jetbrains.ls.api.features.language.LSConfigurationEntry
import kotlinx.coroutines.CoroutineScope

interface LSCommandDescriptorProvider : LSConfigurationEntry {
  val commandDescriptors: List<LSCommandDescriptor>
}

/** [executor] runs the command; what it answers goes back to the one who ran it. */
class LSCommandDescriptor(
  val title: String,
  val name: String,
  val executor: suspend (server: LSServer, scope: CoroutineScope) -> Any?,
)
