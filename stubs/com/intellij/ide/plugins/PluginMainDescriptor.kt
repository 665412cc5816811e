// Stand-in for the host platform's plugin descriptor: a plugin id and its modules' descriptor paths.
package com.intellij.ide.plugins

data class PluginMainDescriptor(val pluginId: String, val modules: Map<String, String>)
