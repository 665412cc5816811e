// Stand-in for the JVM debugger plug-in that the host hands in: a small evaluator over a JDI frame.
package com.jetbrains.dap.jvm

import com.sun.jdi.*

/**
 * Evaluates names of locals and fields (and `this`), dotted field paths, integer, string and boolean
 * literals, and one comparison of two of those. It only reads, so it never resumes the VM.
 */
object JvmEvaluator {
  // Two-character operators first, so "<=" is not read as "<".
  private val COMPARISONS = mapOf<String, (Int) -> Boolean>(
    "==" to { it == 0 }, "!=" to { it != 0 }, "<=" to { it <= 0 }, ">=" to { it >= 0 }, "<" to { it < 0 }, ">" to { it > 0 },
  )
  private val INTEGER = Regex("""-?\d+""")
  private val STRING = Regex(""""([^"\\]|\\.)*"""")
  private val PATH = Regex("""[A-Za-z_$][\w$]*(\.[A-Za-z_$][\w$]*)*""")

  /** Throws with a message saying what can't be evaluated. */
  fun evaluate(frame: StackFrame, expression: String): Value? {
    val text = expression.trim()
    val (left, op, right) = splitComparison(text) ?: return operand(frame, text)
    return frame.virtualMachine().mirrorOf(compare(operand(frame, left.trim()), op, operand(frame, right.trim()), text))
  }

  /** For log messages: strings without quotes, errors in angle brackets. */
  fun render(frame: StackFrame, expression: String): String = try {
    when (val value = evaluate(frame, expression)) {
      is StringReference -> value.value()
      else -> present(value).value
    }
  } catch (e: Exception) {
    "<${e.message}>"
  }

  // The first comparison operator outside a string literal.
  private fun splitComparison(text: String): Triple<String, String, String>? {
    var quoted = false
    for (i in text.indices) {
      if (text[i] == '"' && (i == 0 || text[i - 1] != '\\')) quoted = !quoted
      if (quoted) continue
      val op = COMPARISONS.keys.firstOrNull { text.startsWith(it, i) } ?: continue
      return Triple(text.substring(0, i), op, text.substring(i + op.length))
    }
    return null
  }

  private fun operand(frame: StackFrame, text: String): Value? {
    val vm = frame.virtualMachine()
    return when {
      text == "true" || text == "false" -> vm.mirrorOf(text == "true")
      text == "null" -> null
      INTEGER.matches(text) -> text.toIntOrNull()?.let(vm::mirrorOf) ?: text.toLongOrNull()?.let(vm::mirrorOf) ?: fail(text, "too large")
      STRING.matches(text) -> vm.mirrorOf(text.substring(1, text.length - 1).replace("\\\"", "\"").replace("\\\\", "\\"))
      PATH.matches(text) -> path(frame, text)
      else -> fail(text, "only names, field paths, literals and one comparison are supported")
    }
  }

  private fun path(frame: StackFrame, text: String): Value? {
    val names = text.split('.')
    var value = variable(frame, names[0])
    for (name in names.drop(1)) {
      val owner = value as? ObjectReference ?: fail(text, "'$name' asked of ${present(value).value}")
      val field = owner.referenceType().fieldByName(name) ?: fail(text, "${owner.referenceType().name()} has no field '$name'")
      value = owner.getValue(field)
    }
    return value
  }

  private fun variable(frame: StackFrame, name: String): Value? {
    val self = frame.thisObject()
    if (name == "this") return self ?: fail(name, "no 'this' in a static method")
    val local = try { frame.visibleVariableByName(name) } catch (e: AbsentInformationException) { null }
    if (local != null) return frame.getValue(local)
    val type = self?.referenceType() ?: frame.location().declaringType()
    val field = type.fieldByName(name) ?: fail(name, "no local or field named '$name'")
    return if (self != null) self.getValue(field) else if (field.isStatic) type.getValue(field) else fail(name, "'$name' needs an instance")
  }

  private fun compare(left: Value?, op: String, right: Value?, text: String): Boolean {
    if (left is PrimitiveValue && right is PrimitiveValue && left !is BooleanValue && right !is BooleanValue) {
      val decimal = left is FloatValue || left is DoubleValue || right is FloatValue || right is DoubleValue
      val order = if (decimal) left.doubleValue().compareTo(right.doubleValue()) else left.longValue().compareTo(right.longValue())
      return COMPARISONS.getValue(op)(order)
    }
    // Strings compare by content: what one means in a condition.
    val equal = if (left is StringReference && right is StringReference) left.value() == right.value() else left == right
    if (op != "==" && op != "!=") fail(text, "'$op' needs two numbers")
    return COMPARISONS.getValue(op)(if (equal) 0 else 1)
  }

  private fun fail(text: String, why: String): Nothing = throw IllegalArgumentException("Cannot evaluate '$text': $why")
}
