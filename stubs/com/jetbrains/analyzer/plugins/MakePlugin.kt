// Stand-in for the analyzer's plugin builder.
package com.jetbrains.analyzer.plugins

import com.intellij.ide.plugins.PluginMainDescriptor

/** [modules] maps each module name to its descriptor path. */
fun makePlugin(id: String, modules: Map<String, String>): PluginMainDescriptor = PluginMainDescriptor(id, modules)
