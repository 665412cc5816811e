// Stand-in for the JVM debugger plug-in that the host hands in: what a stop shows, from threads down to values.
package com.jetbrains.dap.jvm

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.debugger.impl.rpc.XValueSerializedPresentation
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.*
import com.intellij.xdebugger.frame.*
import com.sun.jdi.*

/** One stop: a stack for each live thread, made once. */
class JvmSuspendContext(process: JvmDebugProcess, thread: ThreadReference) : XSuspendContext() {
  private val stacks = process.vm.allThreads()
    .filter { it == thread || it.status() != ThreadReference.THREAD_STATUS_ZOMBIE }
    .map { JvmExecutionStack(process, it) }
  override val activeExecutionStack: XExecutionStack = stacks.first { it.thread == thread }
  override suspend fun computeExecutionStacks(): List<XExecutionStack> = stacks
}

class JvmExecutionStack(process: JvmDebugProcess, val thread: ThreadReference) : XExecutionStack(thread.name()) {
  // Read once, so asking twice gives the same frames.
  private val frames by lazy {
    try {
      thread.frames().map { JvmStackFrame(process, it) }
    } catch (e: IncompatibleThreadStateException) {
      emptyList()
    }
  }

  override suspend fun computeStackFrames(): List<XStackFrame> = frames
}

/** A source position that knows its frame, so expression editors can see the names there. */
class JvmSourcePosition(file: VirtualFile, line: Int, val frame: JvmStackFrame) : XSourcePosition(file, line)

class JvmStackFrame(process: JvmDebugProcess, val frame: StackFrame) : XStackFrame() {
  private val location = frame.location()

  override val sourcePosition: XSourcePosition? by lazy {
    val path = try { location.sourcePath() } catch (e: AbsentInformationException) { null }
    path?.let(process::findSource)?.let { JvmSourcePosition(it, location.lineNumber() - 1, this) }
  }

  override val evaluator = object : XDebuggerEvaluator() {
    override suspend fun evaluate(expression: String, position: XSourcePosition?): XValue {
      val value = JvmEvaluator.evaluate(frame, expression)
      return JvmValue(frame, null) { value }
    }
  }

  override fun presentation() =
    "${location.method().name()}:${location.lineNumber()}, ${location.declaringType().name().substringAfterLast('.')}"

  private fun locals(): List<LocalVariable> = try { frame.visibleVariables() } catch (e: AbsentInformationException) { emptyList() }

  override suspend fun computeChildren(): List<Pair<String, XValue>> {
    val self = frame.thisObject()?.let { self -> listOf("this" to JvmValue(frame, null) { self }) }.orEmpty()
    return self + locals().map { local -> local.name() to JvmValue(frame, local.typeName(), { frame.setValue(local, it) }) { frame.getValue(local) } }
  }

  /** The names an expression here can use, each with its completion type. */
  fun visibleNames(): List<Pair<String, String>> =
    locals().map { it.name() to "variable" } + location.declaringType().allFields().map { it.name() to "field" }
}

/** A value read anew on each look, so a set or a change shows; with [set] it can be modified. */
class JvmValue(
  private val frame: StackFrame,
  private val typeName: String?,
  private val set: ((Value?) -> Unit)? = null,
  private val get: () -> Value?,
) : XValue() {
  override suspend fun computePresentation() = present(get())

  override suspend fun computeChildren(): List<Pair<String, XValue>> = when (val value = get()) {
    is ArrayReference -> {
      val type = (value.type() as ArrayType).componentTypeName()
      (0 until value.length()).map { i -> "[$i]" to JvmValue(frame, type, { value.setValue(i, it) }) { value.getValue(i) } }
    }
    is StringReference -> emptyList()
    is ObjectReference -> fields(value).map { field ->
      field.name() to JvmValue(frame, field.typeName(), { value.setValue(field, it) }) { value.getValue(field) }
    }
    else -> emptyList()
  }

  override val modifier: XValueModifier?
    get() = set?.let { setter ->
      object : XValueModifier() {
        override suspend fun setValue(expression: XExpression) {
          val value = convert(JvmEvaluator.evaluate(frame, expression.expression))
          try {
            setter(value)
          } catch (e: Exception) {
            throw IllegalArgumentException("Cannot set the value: ${e.message ?: e.javaClass.simpleName}", e)
          }
        }
      }
    }

  // Java widens and narrows numbers on assignment; JDI wants the exact type.
  private fun convert(value: Value?): Value? {
    if (value !is PrimitiveValue || value is BooleanValue) return value
    val vm = frame.virtualMachine()
    return when (typeName) {
      "byte" -> vm.mirrorOf(value.byteValue())
      "short" -> vm.mirrorOf(value.shortValue())
      "char" -> vm.mirrorOf(value.charValue())
      "int" -> vm.mirrorOf(value.intValue())
      "long" -> vm.mirrorOf(value.longValue())
      "float" -> vm.mirrorOf(value.floatValue())
      "double" -> vm.mirrorOf(value.doubleValue())
      else -> value
    }
  }
}

private fun fields(value: ObjectReference) = value.referenceType().allFields().filter { !it.isStatic }

/** Text, type name and whether it has children: "42", "\"text\"", "int[3]", "Point@123". */
internal fun present(value: Value?): XValueSerializedPresentation = when (value) {
  null -> XValueSerializedPresentation("null", null, false)
  is StringReference -> XValueSerializedPresentation("\"${value.value()}\"", value.type().name(), false)
  is ArrayReference -> value.type().name().let { XValueSerializedPresentation(it.replaceFirst("[]", "[${value.length()}]"), it, value.length() > 0) }
  is ObjectReference -> value.type().name().let { XValueSerializedPresentation("${it.substringAfterLast('.')}@${value.uniqueID()}", it, fields(value).isNotEmpty()) }
  else -> XValueSerializedPresentation(value.toString(), value.type().name(), false)
}

/** An expression typed at a frame: it knows the names visible there, for completion. */
class JvmExpressionDocument(text: String, val names: List<Pair<String, String>>) : Document(text)

object JvmEditorsProvider : XDebuggerEditorsProvider() {
  override fun createDocument(project: Project, expression: XExpression, sourcePosition: XSourcePosition?, mode: EvaluationMode): Document =
    JvmExpressionDocument(expression.expression, (sourcePosition as? JvmSourcePosition)?.frame?.visibleNames().orEmpty())
}
