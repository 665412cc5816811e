/*
 * Declares two plugin descriptors, each built by makePlugin from an id and a map that pairs module
 * names with XML descriptor paths. The first covers the DAP platform module, and the second groups
 * the platform debugger modules.
 */
package com.jetbrains.dap.platform

import com.intellij.ide.plugins.PluginMainDescriptor
import com.jetbrains.analyzer.plugins.makePlugin

val dapPlugin: PluginMainDescriptor = makePlugin("ls.dap", mapOf("language-server.dap.platform" to "META-INF/language-server/dap/dap.xml"))

/**
 * Each of the five debugger modules maps to the XML file that shares its name.
 */
val xDebuggerModules: PluginMainDescriptor = makePlugin("org.jetbrains.ls.plugin.xdebugger", mapOf(
  "intellij.platform.debugger" to "intellij.platform.debugger.xml",
  "intellij.platform.debugger.impl" to "intellij.platform.debugger.impl.xml",
  "intellij.platform.debugger.impl.shared" to "intellij.platform.debugger.impl.shared.xml",
  "intellij.platform.debugger.impl.rpc" to "intellij.platform.debugger.impl.rpc.xml",
  "intellij.platform.debugger.impl.backend" to "intellij.platform.debugger.impl.backend.xml",
))
