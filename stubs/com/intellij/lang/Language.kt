// Stand-in for the host platform: a language by its id.
package com.intellij.lang

open class Language(val id: String)
