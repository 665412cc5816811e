// Stand-in for the host platform: where an evaluation was asked for.
package com.intellij.xdebugger.impl.evaluate

enum class XEvaluationOrigin { EDITOR, WATCH }
