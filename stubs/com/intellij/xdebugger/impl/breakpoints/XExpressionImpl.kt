// Stand-in for the host platform: a plain expression.
package com.intellij.xdebugger.impl.breakpoints

import com.intellij.lang.Language
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.evaluation.XExpression

class XExpressionImpl(
  override val expression: String,
  override val language: Language?,
  override val customInfo: String?,
  override val mode: EvaluationMode,
) : XExpression
