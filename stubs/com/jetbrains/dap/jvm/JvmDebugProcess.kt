// Stand-in for the JVM debugger plug-in that the host hands in: a debug process over a JDI connection.
package com.jetbrains.dap.jvm

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findDocument
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.*
import com.intellij.xdebugger.frame.*
import com.intellij.xdebugger.stepping.*
import com.sun.jdi.*
import com.sun.jdi.event.*
import com.sun.jdi.request.*
import java.io.File
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/** Drives one JVM through JDI. Every stop keeps the whole VM suspended until the session resumes or steps. */
class JvmDebugProcess(session: XDebugSession, val vm: VirtualMachine, private val launched: ProcessHandler? = null) : XDebugProcess(session) {
  private val requestManager = vm.eventRequestManager()
  private val breakpointManager = XDebuggerManager.getInstance(session.project).breakpointManager
  private val requests = HashMap<XBreakpoint<*>, MutableList<EventRequest>>() // guarded by this
  private val hits = ConcurrentHashMap<XBreakpoint<*>, Int>()
  private val sources = ConcurrentHashMap<String, Optional<VirtualFile>>()
  private val tasks = LinkedBlockingQueue<() -> Unit>() // run on the event thread
  @Volatile private var smartStepTarget: String? = null

  private val listener = object : XBreakpointListener {
    override fun breakpointAdded(breakpoint: XBreakpoint<*>) = guarded { install(breakpoint) }
    override fun breakpointRemoved(breakpoint: XBreakpoint<*>) = guarded { uninstall(breakpoint) }
  }

  /** Stands for the remote VM: ends when it goes away; its only output is what log points print. */
  override val processHandler = object : ProcessHandler() {
    override fun startNotify() {
      super.startNotify()
      breakpointManager.addBreakpointListener(listener)
      guarded {
        requestManager.createClassPrepareRequest().apply { EXCLUDED.forEach(::addClassExclusionFilter) }.arm(EventRequest.SUSPEND_EVENT_THREAD)
        breakpointManager.allBreakpoints.forEach(::install)
      }
      thread(isDaemon = true, name = "JDI events") { eventLoop() }
      vm.resume()
    }

    override fun destroyProcess() {
      runCatching { vm.dispose() }
      terminated()
    }
  }

  override fun getEditorsProvider() = JvmEditorsProvider

  override fun resume(context: XSuspendContext) = vm.resume()

  override fun startPausing() {
    tasks += {
      vm.suspend()
      val threads = vm.allThreads().filter { runCatching { it.frameCount() > 0 }.getOrDefault(false) }
      val thread = threads.firstOrNull { it.name() == "main" } ?: threads.firstOrNull()
      if (thread != null) stopAt(thread) else vm.resume()
    }
  }

  override fun startStepOver(context: XSuspendContext) = step(context, StepRequest.STEP_OVER)
  override fun startStepInto(context: XSuspendContext) = step(context, StepRequest.STEP_INTO)
  override fun startStepOut(context: XSuspendContext) = step(context, StepRequest.STEP_OUT)

  override fun stop() = processHandler.destroyProcess()

  private fun step(context: XSuspendContext, depth: Int) {
    addStep(threadOf(context), depth)
    vm.resume()
  }

  private fun addStep(thread: ThreadReference, depth: Int) {
    requestManager.deleteEventRequests(requestManager.stepRequests())
    requestManager.createStepRequest(thread, StepRequest.STEP_LINE, depth).apply {
      addCountFilter(1)
      EXCLUDED.forEach(::addClassExclusionFilter)
    }.arm()
  }

  private fun threadOf(context: XSuspendContext) = (context.activeExecutionStack as JvmExecutionStack).thread

  override val smartStepIntoHandler = object : XSmartStepIntoHandler() {
    override suspend fun computeSmartStepVariants(position: XSourcePosition): List<XSmartStepIntoVariant> {
      val document = position.file.findDocument() ?: return emptyList()
      if (position.line !in 0 until document.lineCount) return emptyList()
      val start = document.getLineStartOffset(position.line)
      val line = document.text.substring(start).substringBefore('\n')
      return CALL.findAll(line)
        .filter { it.groupValues[1] !in KEYWORDS && !NEW.containsMatchIn(line.substring(0, it.range.first)) }
        .map { XSmartStepIntoVariant(it.groupValues[1], TextRange(start + it.range.first, start + it.range.first + it.groupValues[1].length)) }
        .toList()
    }

    override fun startStepInto(variant: XSmartStepIntoVariant, context: XSuspendContext) {
      val thread = threadOf(context)
      smartStepTarget = variant.text
      requestManager.createMethodEntryRequest().apply {
        addThreadFilter(thread)
        EXCLUDED.forEach(::addClassExclusionFilter)
      }.arm()
      // Should the call not happen after all, stop at the next line rather than run away.
      addStep(thread, StepRequest.STEP_OVER)
      vm.resume()
    }
  }

  override val dropFrameHandler = object : XDropFrameHandler {
    override suspend fun drop(frame: XStackFrame) {
      val jdiFrame = (frame as JvmStackFrame).frame
      jdiFrame.thread().popFrames(jdiFrame)
      // The thread now stands at the call; stepping into it stops at the method's first line.
      session.stepInto()
    }
  }

  /** The project's file for a class's source path like "pkg/Sample.java"; null when the project has none. */
  fun findSource(sourcePath: String): VirtualFile? = sources.getOrPut(sourcePath) {
    val root = File(session.project.basePath)
    val file = root.walk().onEnter { it == root || !it.name.startsWith(".") }
      .firstOrNull { it.isFile && it.invariantSeparatorsPath.endsWith("/$sourcePath") }
    Optional.ofNullable(file?.let { LocalFileSystem.getInstance().findFileByPath(it.absolutePath) })
  }.orElse(null)

  private fun eventLoop() {
    try {
      while (true) {
        tasks.poll()?.invoke()
        val events = vm.eventQueue().remove(50) ?: continue
        var stopped: ThreadReference? = null
        for (event in events) {
          // The program's last output still passes through the launched process's handler.
          if (event is VMDeathEvent) launched?.waitFor(5000)
          if (event is VMDeathEvent || event is VMDisconnectEvent) return terminated()
          val thread = when (event) {
            is ClassPrepareEvent -> null.also { guarded { requests.keys.forEach { installIn(it, event.referenceType()) } } }
            is BreakpointEvent -> event.thread().takeIf { shouldStop(event) }
            is MethodEntryEvent -> event.thread().takeIf { event.method().name() == smartStepTarget }
            is LocatableEvent -> event.thread() // the end of a step, or an exception
            else -> null
          }
          stopped = stopped ?: thread
        }
        // The VM start holds the VM for startNotify, which resumes it once the breakpoints are in.
        if (stopped != null) stopAt(stopped) else if (events.none { it is VMStartEvent }) events.resume()
      }
    } catch (e: VMDisconnectedException) {
      terminated()
    }
  }

  private fun stopAt(thread: ThreadReference) {
    // A stop ends whatever step was under way.
    requestManager.deleteEventRequests(requestManager.stepRequests())
    requestManager.deleteEventRequests(requestManager.methodEntryRequests())
    smartStepTarget = null
    session.positionReached(JvmSuspendContext(this, thread))
  }

  /** Condition, then hit count, then log message: false lets the program go on. */
  private fun shouldStop(event: BreakpointEvent): Boolean {
    val breakpoint = event.request().getProperty(BREAKPOINT) as? XLineBreakpoint<*> ?: return true
    val properties = breakpoint.properties as? JvmLineBreakpointProperties ?: return true
    val frame = event.thread().frame(0)
    val condition = breakpoint.conditionExpression?.expression
    if (!condition.isNullOrBlank()) {
      try {
        val value = JvmEvaluator.evaluate(frame, condition) as? BooleanValue ?: throw IllegalArgumentException("'$condition' is not a boolean")
        if (!value.value()) return false
      } catch (e: Exception) {
        // A broken condition stops, so the user sees why.
        print("Breakpoint condition failed: ${e.message}")
      }
    }
    val hit = hits.merge(breakpoint, 1, Int::plus)!!
    if (hit < (properties.hitCount ?: 0)) return false
    val message = properties.logMessage ?: return true
    print(Regex("""\{([^}]*)}""").replace(message) { JvmEvaluator.render(frame, it.groupValues[1]) })
    return false
  }

  private fun print(text: String) = processHandler.notifyTextAvailable(text + "\n", ProcessOutputType.SYSTEM)

  private fun install(breakpoint: XBreakpoint<*>) {
    if (breakpoint in requests) return
    when (breakpoint.type) {
      JvmExceptionBreakpointType -> {
        val caught = breakpoint.properties == "caught"
        val request = requestManager.createExceptionRequest(null, caught, !caught)
        // The JDK throws and catches exceptions of its own all the time.
        if (caught) EXCLUDED.forEach(request::addClassExclusionFilter)
        requests[breakpoint] = mutableListOf(request.arm(breakpoint = breakpoint))
      }
      JvmLineBreakpointType, JvmFunctionBreakpointType -> {
        requests[breakpoint] = mutableListOf()
        vm.allClasses().filter { it.isPrepared && it !is ArrayType }.forEach { installIn(breakpoint, it) }
      }
    }
  }

  private fun installIn(breakpoint: XBreakpoint<*>, type: ReferenceType) {
    val locations = try {
      when {
        breakpoint is XLineBreakpoint<*> && breakpoint.type == JvmLineBreakpointType ->
          if (type.sourcePaths(null).any { breakpoint.fileUrl.endsWith("/$it") }) type.locationsOfLine(breakpoint.line + 1) else emptyList()
        breakpoint.type == JvmFunctionBreakpointType ->
          type.methods().filter { it.name() == breakpoint.properties && !it.isAbstract && !it.isNative }.mapNotNull { it.location() }
        else -> emptyList()
      }
    } catch (e: AbsentInformationException) {
      emptyList()
    }
    for (location in locations) requests[breakpoint]?.add(requestManager.createBreakpointRequest(location).arm(breakpoint = breakpoint))
  }

  private fun EventRequest.arm(policy: Int = EventRequest.SUSPEND_ALL, breakpoint: XBreakpoint<*>? = null) = apply {
    putProperty(BREAKPOINT, breakpoint)
    setSuspendPolicy(policy)
    enable()
  }

  private fun uninstall(breakpoint: XBreakpoint<*>) {
    requests.remove(breakpoint)?.let(requestManager::deleteEventRequests)
    hits.remove(breakpoint)
  }

  private fun guarded(block: () -> Unit) = synchronized(this) {
    try {
      block()
    } catch (e: VMDisconnectedException) {
    }
  }

  private fun terminated() {
    breakpointManager.removeBreakpointListener(listener)
    processHandler.notifyProcessTerminated(0)
  }

  private companion object {
    const val BREAKPOINT = "breakpoint"
    val EXCLUDED = listOf("java.*", "javax.*", "sun.*", "jdk.*", "kotlin.*")
    val CALL = Regex("""\b([A-Za-z_$][\w$]*)\s*\(""")
    val NEW = Regex("""\bnew\s+$""")
    val KEYWORDS = setOf("if", "for", "while", "switch", "catch", "synchronized", "return", "new", "super", "this", "assert", "throw", "else", "try")
  }
}
