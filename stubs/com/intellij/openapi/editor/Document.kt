// Stand-in for the host platform: a text document with line arithmetic.
package com.intellij.openapi.editor

open class Document(val text: String) {
  private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

  val lineCount: Int get() = lineStarts.size

  /**
   * An offset outside the text gives -1 or the last line here; the platform throws.
   */
  fun getLineNumber(offset: Int): Int = lineStarts.indexOfLast { it <= offset }

  fun getLineStartOffset(line: Int): Int = lineStarts[line]
}
