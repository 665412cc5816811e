// Stand-in for the language-server host's configuration: a piece is a list of entries.
package com.jetbrains.ls.api.features.language

interface LSConfigurationEntry

class LSConfigurationPiece(val entries: List<LSConfigurationEntry>)
