// Stand-in for the language-server host's entry naming the plugins a debug server loads.
package com.jetbrains.ls.api.features.dap

import com.intellij.ide.plugins.PluginMainDescriptor
import com.jetbrains.ls.api.features.language.LSConfigurationEntry

class DapPluginsProvider(val plugins: List<PluginMainDescriptor>) : LSConfigurationEntry
