// Stand-in for the host platform: expressions, evaluators and expression editors.
package com.intellij.xdebugger.evaluation

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XValue

enum class EvaluationMode { EXPRESSION, CODE_FRAGMENT }

interface XExpression {
  val expression: String
  val language: Language?
  val customInfo: String?
  val mode: EvaluationMode
}

/**
 * The platform's evaluator reports its result or error through a callback; this stub returns the
 * value or throws.
 */
abstract class XDebuggerEvaluator {
  /** Throws with a message when the expression can't be evaluated. */
  abstract suspend fun evaluate(expression: String, position: XSourcePosition?): XValue
}

abstract class XDebuggerEditorsProvider {
  abstract fun createDocument(project: Project, expression: XExpression, sourcePosition: XSourcePosition?, mode: EvaluationMode): Document
}
