// Stand-in for the host platform: text ranges, user-data keys and disposables.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

data class TextRange(val startOffset: Int, val endOffset: Int)

open class Key<T>(val name: String) {
  override fun toString() = name
}

/** Parent-child disposal: disposing a parent disposes what was registered under it. */
object Disposer {
  private val children = Collections.synchronizedMap(IdentityHashMap<Disposable, MutableList<Disposable>>())

  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  fun dispose(disposable: Disposable) {
    children.remove(disposable)?.forEach { dispose(it) }
    disposable.dispose()
  }
}
