// Stand-in for the JVM debugger plug-in that the host hands in: the adapter the DAP server finds as "jvm".
package com.jetbrains.dap.jvm

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findDocument
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.*
import com.jetbrains.dap.platform.adapter.XDebuggerAdapter
import com.jetbrains.dap.protocol.*
import com.jetbrains.lsp.protocol.Position
import com.sun.jdi.*
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.*

/** Debugs a JVM program through JDI: launches it with a JDWP agent that waits, then attaches to it. */
class JvmDebuggerAdapter : XDebuggerAdapter {
  override val adapterId = "jvm"
  override val lineBreakpointType: XLineBreakpointType<*> get() = JvmLineBreakpointType

  override fun getLanguage() = Language("JAVA")

  // The processes this adapter launched, by their JDWP port, until a session attaches to them.
  private val launched = ConcurrentHashMap<Int, ProcessHandler>()

  override val launchSupport = object : XDebuggerAdapter.LaunchSupport {
    override suspend fun launch(project: Project, args: LaunchRequestArguments): XDebuggerAdapter.LaunchedProcess {
      val json = args.arguments
      fun string(key: String) = (json[key] as? JsonPrimitive)?.contentOrNull
      val mainClass = string("mainClass") ?: throw IllegalArgumentException("launch needs a mainClass")
      val port = ServerSocket(0).use { it.localPort }
      val command = listOf(File(System.getProperty("java.home"), "bin/java").path,
        "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:$port") +
        (string("classPath")?.let { listOf("-cp", it) } ?: emptyList()) + mainClass +
        ((json["args"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList())
      val process = withContext(Dispatchers.IO) {
        ProcessBuilder(command).directory(File(string("cwd") ?: project.basePath)).start()
      }
      val handler = KillableProcessHandler(process)
      handler.startNotify()
      launched[port] = handler
      return XDebuggerAdapter.LaunchedProcess(handler, port)
    }
  }

  override suspend fun attachSession(project: Project, port: Int): XDebugSession? {
    val vm = attach(port) ?: return null
    return XDebuggerManager.getInstance(project).startSession { JvmDebugProcess(it, vm, launched.remove(port)) }
  }

  private suspend fun attach(port: Int): VirtualMachine? = withContext(Dispatchers.IO) {
    val connector = Bootstrap.virtualMachineManager().attachingConnectors().first { it.name() == "com.sun.jdi.SocketAttach" }
    val arguments = connector.defaultArguments()
    arguments.getValue("hostname").setValue("127.0.0.1")
    arguments.getValue("port").setValue(port.toString())
    // A VM launched a moment ago may not listen yet.
    repeat(50) {
      try {
        return@withContext connector.attach(arguments)
      } catch (e: IOException) {
        delay(100)
      }
    }
    null
  }

  override val completionSupport = object : XDebuggerAdapter.CompletionSupport {
    override suspend fun computeCompletions(project: Project, document: Document, position: Position): List<CompletionItem> {
      val doc = document as? JvmExpressionDocument ?: return emptyList()
      val line = position.line.coerceIn(0, doc.lineCount - 1)
      val offset = (doc.getLineStartOffset(line) + position.character).coerceIn(0, doc.text.length)
      val prefix = doc.text.substring(0, offset).takeLastWhile { it.isJavaIdentifierPart() }
      return doc.names.filter { it.first.startsWith(prefix) }.distinctBy { it.first }.map { CompletionItem(it.first, it.second) }
    }
  }

  override val functionBreakpointsSupport = object : XDebuggerAdapter.FunctionBreakpointsSupport {
    override fun setFunctionBreakpoints(project: Project, breakpoints: List<FunctionBreakpoint>): List<Breakpoint> {
      replace(project, JvmFunctionBreakpointType, breakpoints.map { it.name })
      return breakpoints.map { Breakpoint(true, ids.incrementAndGet()) }
    }
  }

  override val exceptionBreakpointsSupport = object : XDebuggerAdapter.ExceptionBreakpointsSupport {
    override val exceptionFilters = listOf(
      ExceptionBreakpointsFilter("caught", "Caught exceptions"),
      ExceptionBreakpointsFilter("uncaught", "Uncaught exceptions"),
    )

    override fun setExceptionBreakpoints(project: Project, filters: List<String>): List<Breakpoint> {
      val known = exceptionFilters.map { it.filter }
      replace(project, JvmExceptionBreakpointType, filters.filter { it in known })
      return filters.map { if (it in known) Breakpoint(true, ids.incrementAndGet()) else Breakpoint(false, message = "unknown filter $it") }
    }
  }

  override val hitConditionSupport = object : XDebuggerAdapter.HitConditionSupport {
    override fun setHitCondition(breakpoint: XLineBreakpoint<*>, hitCondition: String): Boolean {
      val properties = breakpoint.properties as? JvmLineBreakpointProperties ?: return false
      properties.hitCount = hitCondition.trim().toIntOrNull() ?: return false
      return true
    }
  }

  override val logPointsSupport = object : XDebuggerAdapter.LogPointsSupport {
    override fun setLogMessage(breakpoint: XLineBreakpoint<*>, message: String) {
      (breakpoint.properties as? JvmLineBreakpointProperties)?.logMessage = message.ifEmpty { null }
    }
  }

  /** Swaps this adapter's breakpoints of [type] in the manager, so a running process hears of it. */
  private fun <P> replace(project: Project, type: XBreakpointType<P>, properties: List<P>) {
    val manager = XDebuggerManager.getInstance(project).breakpointManager
    manager.allBreakpoints.filter { it.type == type }.forEach(manager::removeBreakpoint)
    properties.forEach { manager.addBreakpoint(type, it) }
  }

  private companion object {
    // Kept apart from the small ids the server gives line breakpoints.
    val ids = AtomicInteger(100_000)
  }
}

/** A line breakpoint's hit count and log message; read at each hit, so changes apply at once. */
class JvmLineBreakpointProperties {
  @Volatile var hitCount: Int? = null
  @Volatile var logMessage: String? = null
}

object JvmLineBreakpointType : XLineBreakpointType<JvmLineBreakpointProperties>("jvm-line") {
  // Lines that hold no code a breakpoint could stop at.
  private val nonStatements = listOf(
    Regex("""^(//|/\*|\*|import\s|package\s|@)"""),
    Regex("""^[{}();\s]*$"""),
    Regex("""^((public|protected|private|static|final|abstract|sealed|strictfp)\s+)*(class|interface|enum|record)\s"""),
    Regex("""^(?!(return|new|throw|else|case)\b)([\w.<>\[\],?]+\s+)+(?!(if|for|while|switch|catch|synchronized)\b)\w+\s*\([^;]*\)\s*(throws\s[\w.,\s]+)?\{?$"""),
  )

  override fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean {
    val text = file.findDocument()?.text?.lines()?.getOrNull(line)?.trim() ?: return false
    return text.isNotEmpty() && nonStatements.none { it.containsMatchIn(text) }
  }

  override fun createBreakpointProperties(file: VirtualFile, line: Int) = JvmLineBreakpointProperties()
}

/** Stops on entry to every method of the name its properties hold. */
object JvmFunctionBreakpointType : XBreakpointType<String>("jvm-function")

/** Stops where an exception is thrown; its properties hold the filter, "caught" or "uncaught". */
object JvmExceptionBreakpointType : XBreakpointType<String>("jvm-exception")
