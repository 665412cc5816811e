/*
 * Converts between zero-based editor lines and columns and DAP line and column numbers, whose base
 * (0 or 1) is held in one shared DapIndexConverter service. initializeDapIndexesConversion should
 * run first with the client's flags. Until it does, and when a flag is null, both stay 1-based.
 * toDapTextRange turns a Document offset range into start and end line and column through the same
 * conversions.
 */
package com.jetbrains.dap.platform

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.jetbrains.dap.protocol.DapColumn
import com.jetbrains.dap.protocol.DapLine

@OptIn(FixedLinesAndColumn::class)
fun initializeDapIndexesConversion(linesStartAt1: Boolean?, columnsStartAt1: Boolean?) {
  val service: DapIndexConverter = service()
  // A null flag means the client did not state a base, so 1-based is assumed.
  service.linesStartAt1 = linesStartAt1 ?: true
  service.columnsStartAt1 = columnsStartAt1 ?: true
}

@OptIn(FixedLinesAndColumn::class)
fun DapLine.toZeroBased(): Int {
  val service: DapIndexConverter = service()
  return if (service.linesStartAt1) this.value - 1 else this.value
}

@OptIn(FixedLinesAndColumn::class)
fun Int.asDapLine(): DapLine {
  val service: DapIndexConverter = service()
  return DapLine(if (service.linesStartAt1) this + 1 else this)
}

@OptIn(FixedLinesAndColumn::class)
fun DapColumn.toZeroBased(): Int {
  val service: DapIndexConverter = service()
  return if (service.columnsStartAt1) this.value - 1 else this.value
}

@OptIn(FixedLinesAndColumn::class)
fun Int.asDapColumn(): DapColumn {
  val service: DapIndexConverter = service()
  return DapColumn(if (service.columnsStartAt1) this + 1 else this)
}

@OptIn(FixedLinesAndColumn::class)
fun TextRange.toDapTextRange(document: Document): DapTextRange {
  val startLine = document.getLineNumber(this.startOffset)
  // The exclusive endOffset can sit just past the last character, so the end line is taken from
  // that offset.
  val endLine = document.getLineNumber(this.endOffset)
  return DapTextRange(
    startLine.asDapLine(),
    (startOffset - document.getLineStartOffset(startLine)).asDapColumn(),
    endLine.asDapLine(),
    (endOffset - document.getLineStartOffset(endLine)).asDapColumn()
  )
}
