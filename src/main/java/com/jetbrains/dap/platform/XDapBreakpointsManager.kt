/*
 * Maps the client's breakpoint requests onto the platform's breakpoint manager. setBreakpoints
 * replaces all line breakpoints of one file per request, tracked by file URL, and answers each
 * requested breakpoint, in request order, as verified or unverified. Function and exception
 * breakpoints go to the adapter's optional supports, or are all refused when a support is absent.
 * getBreakpointLocations asks the same line-breakpoint type which lines accept a breakpoint.
 * Client lines pass through toZeroBased before reaching the platform and back through asDapLine.
 */
package com.jetbrains.dap.platform

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.jetbrains.dap.platform.adapter.XDebuggerAdapter
import com.jetbrains.dap.protocol.Breakpoint
import com.jetbrains.dap.protocol.BreakpointLocation
import com.jetbrains.dap.protocol.BreakpointLocationsArguments
import com.jetbrains.dap.protocol.FunctionBreakpoint
import com.jetbrains.dap.protocol.SetBreakpointsArguments
import com.jetbrains.dap.protocol.Source
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private val logger = Logger.getInstance(XDapBreakpointsManager::class.java)

/**
 * Turns the client's breakpoints into the platform's, through the adapter's line-breakpoint type and
 * its optional supports.
 */
internal class XDapBreakpointsManager(private val project: Project, private val adapter: XDebuggerAdapter) {
  // Looked up from the project on each access rather than stored.
  private val breakpointManager get() = XDebuggerManager.getInstance(project).breakpointManager

  /** The line breakpoints set per file URL, since each request for a file replaces the ones before. */
  private val lineBreakpoints = ConcurrentHashMap<String, List<XLineBreakpoint<*>>>()
  // Ids for verified breakpoints: the first is 1, and they keep counting across requests and
  // files, so none repeats.
  private val ids = AtomicInteger()

  fun setBreakpoints(args: SetBreakpointsArguments): List<Breakpoint> {
    logger.trace("setBreakpoints $args")
    val requested = args.breakpoints.orEmpty()
    // With no file found, nothing is removed and every requested breakpoint is answered
    // unverified, so earlier breakpoints for that source stay in place.
    val file = findFile(args.source) ?: return requested.map { Breakpoint(false, message = "Source not found: ${args.source.path}") }
    // Removing first makes each request a full replacement, so an empty or absent list clears the
    // file's breakpoints.
    lineBreakpoints.remove(file.url)?.forEach { breakpointManager.removeBreakpoint(it) }
    val set = mutableListOf<XLineBreakpoint<*>>()
    val answers = requested.map { sourceBreakpoint ->
      val line = sourceBreakpoint.line.toZeroBased()
      // A refused line gets an unverified answer and no platform breakpoint.
      if (!adapter.lineBreakpointType.canPutAt(file, line, project)) {
        return@map Breakpoint(false, message = "No code at line ${sourceBreakpoint.line.value}", line = sourceBreakpoint.line)
      }
      val breakpoint = adapter.lineBreakpointType.addAt(file, line)
      // The condition is parsed in the adapter's language; with no condition the expression is set
      // to null.
      breakpoint.conditionExpression = sourceBreakpoint.condition?.let { XExpressionImpl(it, adapter.getLanguage(), null, EvaluationMode.EXPRESSION) }
      // Without log-point support the message is dropped and the breakpoint stays a plain one.
      sourceBreakpoint.logMessage?.let { adapter.logPointsSupport?.setLogMessage(breakpoint, it) }
      val hitCondition = sourceBreakpoint.hitCondition
      // A hit condition the support rejects, or any hit condition when there is no support,
      // removes the breakpoint just added so the platform and lineBreakpoints stay in step.
      if (hitCondition != null && adapter.hitConditionSupport?.setHitCondition(breakpoint, hitCondition) != true) {
        breakpointManager.removeBreakpoint(breakpoint)
        return@map Breakpoint(false, message = "Unsupported hit condition: $hitCondition", line = sourceBreakpoint.line)
      }
      set += breakpoint
      // One answer per requested breakpoint, in the order requested.
      Breakpoint(true, id = ids.incrementAndGet(), line = sourceBreakpoint.line)
    }
    // Only the breakpoints actually added are remembered, so the next request for this file
    // removes exactly those.
    lineBreakpoints[file.url] = set
    return answers
  }

  // Generic over P so the properties the type creates match the breakpoint's property type.
  private fun <P> XLineBreakpointType<P>.addAt(file: VirtualFile, line: Int): XLineBreakpoint<P> =
    breakpointManager.addLineBreakpoint(this, file.url, line, createBreakpointProperties(file, line))

  // Without a function-breakpoints support, each requested one is answered unverified.
  fun setFunctionBreakpoints(breakpoints: List<FunctionBreakpoint>): List<Breakpoint> =
    adapter.functionBreakpointsSupport?.setFunctionBreakpoints(project, breakpoints)
      ?: breakpoints.map { Breakpoint(false, message = "Function breakpoints are not supported") }

  // Without an exception-breakpoints support, each filter gets an unverified answer.
  fun setExceptionBreakpoints(filters: List<String>): List<Breakpoint> =
    adapter.exceptionBreakpointsSupport?.setExceptionBreakpoints(project, filters)
      ?: filters.map { Breakpoint(false, message = "Exception breakpoints are not supported") }

  /** The lines from line to endLine (or that line alone) that can take a line breakpoint. */
  fun getBreakpointLocations(args: BreakpointLocationsArguments): List<BreakpointLocation> {
    val file = findFile(args.source) ?: return emptyList()
    val first = args.line.toZeroBased()
    return (first..(args.endLine?.toZeroBased() ?: first))
      .filter { adapter.lineBreakpointType.canPutAt(file, it, project) }
      .map { BreakpointLocation(it.asDapLine()) }
  }

  /** A source's path may also come as a `file://` URI, the form this server sends in stack frames. */
  private fun findFile(source: Source): VirtualFile? =
    source.path?.let { LocalFileSystem.getInstance().findFileByPath(it.removePrefix("file://")) }
}
