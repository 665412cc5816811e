// Stand-in for the host platform: suspend contexts, stacks, frames and values a debug process gives.
package com.intellij.xdebugger.frame

import com.intellij.platform.debugger.impl.rpc.XValueSerializedPresentation
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.evaluation.XExpression

/**
 * The platform hands over stacks, frames, children, presentations and set results through
 * callbacks; these stubs return them or throw.
 */
abstract class XSuspendContext {
  abstract val activeExecutionStack: XExecutionStack?
  abstract suspend fun computeExecutionStacks(): List<XExecutionStack>
}

abstract class XExecutionStack(val displayName: String) {
  abstract suspend fun computeStackFrames(): List<XStackFrame>
}

abstract class XValueContainer {
  /** Named children: a frame's `this` and locals, an object's fields. */
  open suspend fun computeChildren(): List<Pair<String, XValue>> = emptyList()
}

abstract class XStackFrame : XValueContainer() {
  abstract val sourcePosition: XSourcePosition?
  abstract val evaluator: XDebuggerEvaluator?
  abstract fun presentation(): String
}

abstract class XValue : XValueContainer() {
  abstract suspend fun computePresentation(): XValueSerializedPresentation
  open val modifier: XValueModifier? get() = null
}

abstract class XValueModifier {
  /** Throws with a message when the value can't be set. */
  abstract suspend fun setValue(expression: XExpression)
}

interface XDropFrameHandler {
  suspend fun drop(frame: XStackFrame)
}
