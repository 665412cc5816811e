/*
 * Holds the shared line and column base flags, which are volatile so that converters on other
 * threads see the values set at initialization.
 */
package com.jetbrains.dap.platform

import com.intellij.openapi.components.Service

@Service
@OptIn(FixedLinesAndColumn::class)
internal class DapIndexConverter {
  @Volatile
  var linesStartAt1: Boolean = true

  @Volatile
  var columnsStartAt1: Boolean = true
}
