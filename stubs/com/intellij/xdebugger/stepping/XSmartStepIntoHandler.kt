// Stand-in for the host platform: stepping into a chosen call of the current line.
package com.intellij.xdebugger.stepping

import com.intellij.openapi.util.TextRange
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XSuspendContext

open class XSmartStepIntoVariant(val text: String, val highlightRange: TextRange?)

abstract class XSmartStepIntoHandler {
  abstract suspend fun computeSmartStepVariants(position: XSourcePosition): List<XSmartStepIntoVariant>
  abstract fun startStepInto(variant: XSmartStepIntoVariant, context: XSuspendContext)
}
