package com.jetbrains.dap.platform.adapter

import com.intellij.execution.process.ProcessHandler
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.jetbrains.dap.protocol.Breakpoint
import com.jetbrains.dap.protocol.CompletionItem
import com.jetbrains.dap.protocol.ExceptionBreakpointsFilter
import com.jetbrains.dap.protocol.FunctionBreakpoint
import com.jetbrains.dap.protocol.LaunchRequestArguments
import com.jetbrains.lsp.protocol.Position
import java.util.ServiceLoader

/**
 * A language's debugger as the DAP server drives it. The host's language plug-ins register
 * implementations as services; a null optional support turns the matching DAP capability off.
 */
interface XDebuggerAdapter {
  /** The `adapterID` a client names in initialize. */
  val adapterId: String

  /** Breakpoints the client sets on source lines are of this type. */
  val lineBreakpointType: XLineBreakpointType<*>

  /**
   * Has no default, so every adapter must state whether it can launch.
   */
  val launchSupport: LaunchSupport?
  val completionSupport: CompletionSupport? get() = null
  val functionBreakpointsSupport: FunctionBreakpointsSupport? get() = null
  val hitConditionSupport: HitConditionSupport? get() = null
  val logPointsSupport: LogPointsSupport? get() = null
  val exceptionBreakpointsSupport: ExceptionBreakpointsSupport? get() = null

  /**
   * Breakpoint conditions sent over DAP are built as expressions in this language.
   */
  fun getLanguage(): Language

  /** Called once per DAP session, before any breakpoint is set. */
  fun configureDebugSession() {}

  /** A debug session over the debuggee listening on [port], or null when it can't attach. */
  suspend fun attachSession(project: Project, port: Int): XDebugSession?

  /** [attachPort] is where the launched debuggee waits for a debugger, or null to only run it. */
  class LaunchedProcess(val processHandler: ProcessHandler, val attachPort: Int?)

  interface LaunchSupport {
    // Returns once the debuggee is started; attachPort then says whether a debug session should
    // follow.
    suspend fun launch(project: Project, args: LaunchRequestArguments): LaunchedProcess
  }

  interface CompletionSupport {
    /** [document] is the expression being typed, made by the session's editors provider. */
    suspend fun computeCompletions(project: Project, document: Document, position: Position): List<CompletionItem>
  }

  /** Each call replaces the function breakpoints set before. */
  interface FunctionBreakpointsSupport {
    fun setFunctionBreakpoints(project: Project, breakpoints: List<FunctionBreakpoint>): List<Breakpoint>
  }

  interface HitConditionSupport {
    /** False when the hit condition is not one this adapter understands. */
    fun setHitCondition(breakpoint: XLineBreakpoint<*>, hitCondition: String): Boolean
  }

  interface LogPointsSupport {
    /** The breakpoint then prints [message] instead of stopping. */
    fun setLogMessage(breakpoint: XLineBreakpoint<*>, message: String)
  }

  /** Each call replaces the exception filters set before. */
  interface ExceptionBreakpointsSupport {
    /**
     * These are reported in initialize's capabilities, and setExceptionBreakpoints receives their
     * filter names.
     */
    val exceptionFilters: List<ExceptionBreakpointsFilter>
    fun setExceptionBreakpoints(project: Project, filters: List<String>): List<Breakpoint>
  }

  companion object {
    /**
     * A new loader is used on each call, so a fresh instance is made. The first adapter with a
     * matching id wins, and null means initialize fails.
     */
    fun getAdapterById(id: String): XDebuggerAdapter? =
      ServiceLoader.load(XDebuggerAdapter::class.java).firstOrNull { it.adapterId == id }
  }
}
