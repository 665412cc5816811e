/*
 * Holds a source span in DAP line and column terms, as start and end pairs.
 */
package com.jetbrains.dap.platform

import com.jetbrains.dap.protocol.DapColumn
import com.jetbrains.dap.protocol.DapLine

data class DapTextRange(
    val line: DapLine,
    val column: DapColumn,
    val endLine: DapLine,
    val endColumn: DapColumn
)
