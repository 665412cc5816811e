// Stand-in for the host platform: local files of the virtual file system.
package com.intellij.openapi.vfs

import com.intellij.openapi.editor.Document
import java.io.File

class VirtualFile(val path: String) {
  val name: String get() = File(path).name
  val url: String get() = "file://$path"
}

fun VirtualFile.findDocument(): Document? = File(path).takeIf { it.isFile }?.let { Document(it.readText()) }

class LocalFileSystem {
  /**
   * A directory gives null here, while the platform finds directories too.
   */
  fun findFileByPath(path: String): VirtualFile? = File(path).takeIf { it.isFile }?.let { VirtualFile(it.absolutePath) }

  companion object {
    private val instance = LocalFileSystem()
    fun getInstance() = instance
  }
}
