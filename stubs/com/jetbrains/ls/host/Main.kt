// Stand-in for the language-server host's start: runs the start-debug command and serves one debug client.
package com.jetbrains.ls.host

import com.intellij.openapi.project.Project
import com.jetbrains.ls.api.core.LSServer
import com.jetbrains.ls.api.features.LanguageServerExtension
import com.jetbrains.ls.api.features.commands.LSCommandDescriptorProvider
import java.io.File
import java.util.ServiceLoader
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/** Usage: [project folder]. Prints the DAP port on one line, then exits once its one client is served. */
fun main(args: Array<String>) {
  val folder = File(args.firstOrNull() ?: ".").absoluteFile.normalize().path
  val command = ServiceLoader.load(LanguageServerExtension::class.java)
    .flatMap { it.configuration.entries }
    .filterIsInstance<LSCommandDescriptorProvider>()
    .flatMap { it.commandDescriptors }
    .firstOrNull { it.name == "startDebug" } ?: error("No startDebug command is registered")
  // runBlocking returns once the server it started in its scope has finished.
  runBlocking {
    val port = command.executor(LSServer(Project(folder)), this)
    println(port)
    System.out.flush()
  }
  // Lingering non-daemon threads must not keep the host alive.
  exitProcess(0)
}
