/*
 * Serves DAP requests on top of the platform debugger. initialize picks an adapter by id and
 * reports capabilities; launch or attach then create an XDebugSessionImpl, and later requests are
 * either run on the session on EDT or answered from the current SuspendContextManager. That
 * manager is swapped by SessionEventCollector as the session pauses, resumes and stops, so every
 * handler falls back to an empty or message result when it is null. Shutdown runs through
 * disconnect, terminate or session and process end; it sends terminated once and cancels
 * serverScope, which completes serverStoppedSignal. initialize must come first, because adapter
 * and breakpointsManager are assigned only there.
 */
package com.jetbrains.dap.platform

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.asDisposable
import com.intellij.util.awaitCancellationAndInvoke
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.XDebuggerManagerImpl
import com.jetbrains.dap.platform.adapter.XDebuggerAdapter
import com.jetbrains.dap.protocol.AttachRequestArguments
import com.jetbrains.dap.protocol.BreakpointLocationsArguments
import com.jetbrains.dap.protocol.BreakpointLocationsResponse
import com.jetbrains.dap.protocol.CancelArguments
import com.jetbrains.dap.protocol.Capabilities
import com.jetbrains.dap.protocol.CompletionsArguments
import com.jetbrains.dap.protocol.CompletionsResponse
import com.jetbrains.dap.protocol.ConfigurationDoneArguments
import com.jetbrains.dap.protocol.ContinueArguments
import com.jetbrains.dap.protocol.ContinueResponse
import com.jetbrains.dap.protocol.DapClientProxy
import com.jetbrains.dap.protocol.DapServer
import com.jetbrains.dap.protocol.DataBreakpointInfoArguments
import com.jetbrains.dap.protocol.DataBreakpointInfoResponse
import com.jetbrains.dap.protocol.DisassembleArguments
import com.jetbrains.dap.protocol.DisassembleResponse
import com.jetbrains.dap.protocol.DisconnectArguments
import com.jetbrains.dap.protocol.EvaluateArguments
import com.jetbrains.dap.protocol.EvaluateResponse
import com.jetbrains.dap.protocol.ExceptionBreakMode
import com.jetbrains.dap.protocol.ExceptionInfoArguments
import com.jetbrains.dap.protocol.ExceptionInfoResponse
import com.jetbrains.dap.protocol.GotoArguments
import com.jetbrains.dap.protocol.GotoTargetsArguments
import com.jetbrains.dap.protocol.GotoTargetsResponse
import com.jetbrains.dap.protocol.InitializeRequestArguments
import com.jetbrains.dap.protocol.LaunchRequestArguments
import com.jetbrains.dap.protocol.LoadedSourcesArguments
import com.jetbrains.dap.protocol.LoadedSourcesResponse
import com.jetbrains.dap.protocol.LocationsArguments
import com.jetbrains.dap.protocol.LocationsResponse
import com.jetbrains.dap.protocol.ModulesArguments
import com.jetbrains.dap.protocol.ModulesResponse
import com.jetbrains.dap.protocol.NextArguments
import com.jetbrains.dap.protocol.PauseArguments
import com.jetbrains.dap.protocol.ReadMemoryArguments
import com.jetbrains.dap.protocol.ReadMemoryResponse
import com.jetbrains.dap.protocol.RestartArguments
import com.jetbrains.dap.protocol.RestartFrameArguments
import com.jetbrains.dap.protocol.ReverseContinueArguments
import com.jetbrains.dap.protocol.ReverseContinueResponse
import com.jetbrains.dap.protocol.ScopesArguments
import com.jetbrains.dap.protocol.ScopesResponse
import com.jetbrains.dap.protocol.SetBreakpointsArguments
import com.jetbrains.dap.protocol.SetBreakpointsResponse
import com.jetbrains.dap.protocol.SetDataBreakpointsArguments
import com.jetbrains.dap.protocol.SetDataBreakpointsResponse
import com.jetbrains.dap.protocol.SetExceptionBreakpointsArguments
import com.jetbrains.dap.protocol.SetExceptionBreakpointsResponse
import com.jetbrains.dap.protocol.SetExpressionArguments
import com.jetbrains.dap.protocol.SetExpressionResponse
import com.jetbrains.dap.protocol.SetFunctionBreakpointsArguments
import com.jetbrains.dap.protocol.SetFunctionBreakpointsResponse
import com.jetbrains.dap.protocol.SetInstructionBreakpointsArguments
import com.jetbrains.dap.protocol.SetInstructionBreakpointsResponse
import com.jetbrains.dap.protocol.SetVariableArguments
import com.jetbrains.dap.protocol.SetVariableResponse
import com.jetbrains.dap.protocol.SourceArguments
import com.jetbrains.dap.protocol.SourceResponse
import com.jetbrains.dap.protocol.StackTraceArguments
import com.jetbrains.dap.protocol.StackTraceResponse
import com.jetbrains.dap.protocol.StepBackArguments
import com.jetbrains.dap.protocol.StepInArguments
import com.jetbrains.dap.protocol.StepInTargetsArguments
import com.jetbrains.dap.protocol.StepInTargetsResponse
import com.jetbrains.dap.protocol.StepOutArguments
import com.jetbrains.dap.protocol.TerminateArguments
import com.jetbrains.dap.protocol.TerminateThreadsArguments
import com.jetbrains.dap.protocol.TerminatedEventArguments
import com.jetbrains.dap.protocol.ThreadsResponse
import com.jetbrains.dap.protocol.VariablesArguments
import com.jetbrains.dap.protocol.VariablesReference
import com.jetbrains.dap.protocol.VariablesResponse
import com.jetbrains.dap.protocol.WriteMemoryArguments
import com.jetbrains.dap.protocol.WriteMemoryResponse

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.annotations.VisibleForTesting

private val logger: Logger = Logger.getInstance(XDebuggerDapServer::class.java)

/**
 * Public factory that hides the internal implementation behind the DapServer interface; cs becomes
 * the parent of the server's own child scope.
 */
@VisibleForTesting
fun DapServer(cs: CoroutineScope, project: Project, clientProxy: DapClientProxy): DapServer {
  return XDebuggerDapServer(cs, project, clientProxy)
}

/**
 * Milliseconds that terminateLaunchedProcess waits after destroyProcess before it falls back to
 * killProcess.
 */
internal const val GRACEFUL_TERMINATION_TIMEOUT_MS = 5000L

internal class XDebuggerDapServer(
  cs: CoroutineScope,
  private val project: Project,
  internal val clientProxy: DapClientProxy,
) : DapServer {

  /**
   * Cancelling this scope stops the coroutines the server launched and completes the exit signal;
   * cancelling cs cancels it as well.
   */
  private val serverScope = cs.childScope("DAPServerImpl")
  /**
   * Non-null only while the session is suspended with a resolved model; each handler reads it once
   * with get() so one request sees a single manager.
   */
  internal val suspendContextManager = AtomicReference<SuspendContextManager?>(null)
  /**
   * Built once and handed to every SuspendContextManager created on pause.
   */
  internal val invalidationManager = DapClientInvalidationManager(serverScope, clientProxy)
  /**
   * Set by attachToPort, including to null when attaching fails, and cleared by disconnect,
   * terminate and the SessionStopped event.
   */
  internal var session: XDebugSessionImpl? = null
  /**
   * Assigned in initialize; any request that touches it before then throws
   * UninitializedPropertyAccessException.
   */
  internal lateinit var adapter: XDebuggerAdapter
  private lateinit var breakpointsManager: XDapBreakpointsManager
  /**
   * Set only by launch; it is cleared before the process is stopped, so a second terminate or
   * disconnect finds nothing to stop.
   */
  private var launchedProcess: ProcessHandler? = null
  /**
   * Flipped once by emitTerminatedOnce; the process listener, SessionStopped, disconnect and
   * terminate may all race to send terminated.
   */
  private val terminatedSent = AtomicBoolean(false)
  /**
   * Once true, tryStopServer is a no-op, so session or process end events caused by a disconnect
   * or terminate do not cancel the scope while that request is still running.
   */
  private val clientRequestedShutdown = AtomicBoolean(false)
  /**
   * Completed only from the cancellation hook below, whether the scope was cancelled by stopServer
   * or by its parent.
   */
  private val _exitSignal = CompletableDeferred<Unit>()
  override val serverStoppedSignal: Deferred<Unit> = _exitSignal

  init {
    // Suspends until serverScope is cancelled, then runs the block.
    serverScope.awaitCancellationAndInvoke {
      _exitSignal.complete(Unit)
    }
  }

  private fun stopServer() {
    logger.trace("Stopping DAP server")
    serverScope.cancel()
  }

  /**
   * Used by event-driven paths; disconnect and terminate call stopServer directly because this
   * method returns early after they set the flag.
   */
  internal fun tryStopServer() {
    if (clientRequestedShutdown.get()) return
    stopServer()
  }
  /**
   * compareAndSet lets only the first caller through; for example, if the process ends and
   * SessionStopped arrives at the same time, one terminated event is sent.
   */
  internal fun emitTerminatedOnce() {
    if (terminatedSent.compareAndSet(false, true)) {
      clientProxy.terminated(TerminatedEventArguments())
    }
  }

  /**
   * Fails with IllegalStateException for an unknown adapterID, before any session state is
   * touched.
   */
  override suspend fun initialize(args: InitializeRequestArguments): Capabilities {
    // Records the client's line and column base first, so every later conversion between DAP and
    // platform indexes uses it.
    initializeDapIndexesConversion(args.linesStartAt1, args.columnsStartAt1)
    adapter = XDebuggerAdapter.getAdapterById(args.adapterID)
              ?: error("No debugger adapter found for given adapter id: ${args.adapterID}")
    adapter.configureDebugSession()
    // Needs the adapter just chosen, so it is built after it; breakpoint requests before
    // initialize fail on this lateinit.
    breakpointsManager = XDapBreakpointsManager(project, adapter)

    (XDebuggerManager.getInstance(project) as? XDebuggerManagerImpl)?.noStateLoaded()

    // Flags tied to adapter support objects are true only when the adapter supplies them; for
    // example, an adapter whose logPointsSupport is null reports supportsLogPoints = false. The
    // other flags are fixed.
    return Capabilities(
      supportsConditionalBreakpoints = true,
      supportsFunctionBreakpoints = adapter.functionBreakpointsSupport != null,
      supportsHitConditionalBreakpoints = adapter.hitConditionSupport != null,
      supportsLogPoints = adapter.logPointsSupport != null,
      exceptionBreakpointFilters = adapter.exceptionBreakpointsSupport?.exceptionFilters,
      supportsStepBack = false,
      supportsSetVariable = true,
      supportsRestartFrame = true,
      supportsGotoTargetsRequest = false,
      supportsStepInTargetsRequest = true,
      supportsRestartRequest = false,
      supportsCompletionsRequest = adapter.completionSupport != null,
      completionTriggerCharacters = listOf("."),
      supportsModulesRequest = false,
      supportsTerminateRequest = true,
      supportsExceptionInfoRequest = false,
      supportTerminateDebuggee = true,
      supportsEvaluateForHovers = true,
      supportsLoadedSourcesRequest = false,
      supportsTerminateThreadsRequest = false,
      supportsSetExpression = false,
      supportsDataBreakpoints = false,
      supportsReadMemoryRequest = false,
      supportsWriteMemoryRequest = false,
      supportsDisassembleRequest = false,
      supportsCancelRequest = false,
      supportsBreakpointLocationsRequest = true,
      supportsInstructionBreakpoints = false,
    )
  }

  override suspend fun launch(args: LaunchRequestArguments) {
    // Fails with IllegalStateException when the adapter has no launch support.
    val launchSupport = adapter.launchSupport ?: error("Adapter '${adapter.adapterId}' does not support launch")
    val launched = launchSupport.launch(project, args)

    // Remembered so that disconnect and terminate can stop the process this server started.
    launchedProcess = launched.processHandler
    launched.processHandler.addProcessListener(createProcessOutputListener(clientProxy))

    // A process end sends terminated, and stops the server only when no debug session is attached,
    // because an attached session's end is handled by SessionStopped.
    launched.processHandler.addProcessListener(object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) {
        emitTerminatedOnce()
        if (session == null) tryStopServer()
      }
    })
    // The process may already have ended before the listener was added; this handles that case the
    // same way, and emitTerminatedOnce keeps it from sending a second terminated event.
    if (launched.processHandler.isProcessTerminated) {
      emitTerminatedOnce()
      if (session == null) tryStopServer()
    }
    // Without an attach port the launch ends here, with a running process and no debug session.
    val attachPort = launched.attachPort ?: return
    // A failed attach destroys the process and forgets it, so a later disconnect does not try to
    // stop it again.
    if (!attachToPort(attachPort)) {
      logger.error("Cannot attach debug session after launch")
      launched.processHandler.destroyProcess()
      launchedProcess = null
    }
  }

  /**
   * A missing port or a failed attach is only logged; the request itself completes normally.
   */
  override suspend fun attach(args: AttachRequestArguments) {
    val port = args.port
    if (port == null) {
      logger.error("Port is not specified")
      return
    }
    if (!attachToPort(port)) {
      logger.error("Cannot attach debug session")
    }
  }

  /**
   * Runs on EDT and returns true only when the adapter returns an XDebugSessionImpl; any other
   * result, or null, leaves session null.
   */
  internal suspend fun attachToPort(port: Int): Boolean {
    return withContext(Dispatchers.EDT) {
      val attachedSession = adapter.attachSession(project, port) as? XDebugSessionImpl
      session = attachedSession
      if (attachedSession == null) return@withContext false
      initializeSession()
      true
    }
  }

  /**
   * Works on the session field as attachToPort just set it, and does nothing when it is null.
   */
  private fun initializeSession() {
    val session = this.session ?: return
    // The output listener is added before startNotify, so the client gets the process output from
    // its start.
    session.subscribeOnSessionOutput()
    session.debugProcess.processHandler.startNotify()
    // Launched in serverScope, so it is cancelled when the server stops.
    serverScope.launch(block = XDebuggerDapServerInitializeSessionClosure(session, this))
  }

  /**
   * The listener is registered with the session coroutine scope as its disposable, so it is
   * removed when that scope ends.
   */
  private fun XDebugSessionImpl.subscribeOnSessionOutput() {
    debugProcess.processHandler.addProcessListener(createProcessOutputListener(clientProxy), coroutineScope.asDisposable())
  }

  override suspend fun configurationDone(args: ConfigurationDoneArguments) = Unit

  /**
   * The flag is set first, so that session or process end events triggered below cannot stop the
   * server early. Worked case: terminateDebuggee is null and launch started a process, so it is
   * terminated; after a plain attach nothing is terminated.
   */
  override suspend fun disconnect(args: DisconnectArguments) {
    clientRequestedShutdown.set(true)
    // Without an explicit request, only a debuggee launched by this server is terminated.
    val shouldTerminate = args.terminateDebuggee ?: (launchedProcess != null)
    // Captured and cleared before stopping, so SessionStopped and the process listener find no
    // session to act on.
    val sessionToStop = this.session
    this.session = null

    if (shouldTerminate) {
      terminateLaunchedProcess()
    }
    // Stopping the session runs on EDT with the captured session, which may be null.
    withContext(Dispatchers.EDT, XDebuggerDapServerDisconnectClosure(sessionToStop))
    emitTerminatedOnce()
    // Called directly because tryStopServer is a no-op once clientRequestedShutdown is set.
    stopServer()
  }

  /**
   * Same sequence as disconnect, except that a launched process is always terminated.
   */
  override suspend fun terminate(args: TerminateArguments) {
    clientRequestedShutdown.set(true)
    val sessionToStop = this.session
    this.session = null

    terminateLaunchedProcess()
    withContext(Dispatchers.EDT, XDebuggerDapServerTerminateClosure(sessionToStop))
    emitTerminatedOnce()
    stopServer()
  }

  /**
   * The field is cleared before waiting, so a call made meanwhile returns at once; IO is used
   * because the wait can block for up to GRACEFUL_TERMINATION_TIMEOUT_MS.
   */
  internal suspend fun terminateLaunchedProcess() {
    val handler = launchedProcess ?: return
    launchedProcess = null
    withContext(Dispatchers.IO, XDebuggerDapServerTerminateLaunchedProcessClosure(handler))
  }

  override suspend fun restart(args: RestartArguments) {}

  /**
   * Breakpoint requests go to the manager built in initialize.
   */
  override suspend fun setBreakpoints(args: SetBreakpointsArguments): SetBreakpointsResponse {
    val breakpoints = breakpointsManager.setBreakpoints(args)
    return SetBreakpointsResponse(breakpoints)
  }

  override suspend fun setFunctionBreakpoints(args: SetFunctionBreakpointsArguments): SetFunctionBreakpointsResponse {
    val breakpoints = breakpointsManager.setFunctionBreakpoints(args.breakpoints)
    return SetFunctionBreakpointsResponse(breakpoints)
  }

  /**
   * Returns an empty list for any arguments.
   */
  override suspend fun setDataBreakpoints(args: SetDataBreakpointsArguments): SetDataBreakpointsResponse {
    return SetDataBreakpointsResponse(emptyList())
  }

  override suspend fun setExceptionBreakpoints(args: SetExceptionBreakpointsArguments): SetExceptionBreakpointsResponse {
    val breakpoints = breakpointsManager.setExceptionBreakpoints(args.filters)
    return SetExceptionBreakpointsResponse(breakpoints)
  }

  /**
   * Returns an empty list for any arguments.
   */
  override suspend fun setInstructionBreakpoints(args: SetInstructionBreakpointsArguments): SetInstructionBreakpointsResponse {
    return SetInstructionBreakpointsResponse(emptyList())
  }

  override suspend fun breakpointLocations(args: BreakpointLocationsArguments): BreakpointLocationsResponse {
    val breakpoints = breakpointsManager.getBreakpointLocations(args)
    return BreakpointLocationsResponse(breakpoints)
  }

  override suspend fun dataBreakpointInfo(args: DataBreakpointInfoArguments): DataBreakpointInfoResponse {
    return DataBreakpointInfoResponse(null, "Not supported")
  }

  /**
   * Passes null when the session is not suspended, and the support code builds the thread list
   * from that.
   */
  override suspend fun threads(): ThreadsResponse {
    return XDapStackFrameSupport.threads(suspendContextManager.get()?.suspendContextModel)
  }

  override suspend fun stackTrace(args: StackTraceArguments): StackTraceResponse {
    return XDapStackFrameSupport.stackTrace(args)
  }

  override suspend fun scopes(args: ScopesArguments): ScopesResponse {
    return XDapStackFrameSupport.scopes(args)
  }

  override suspend fun variables(args: VariablesArguments): VariablesResponse {
    // A reference that fromDapId cannot map back answers with an empty list rather than an error.
    val containerId = args.variablesReference.fromDapId() ?: return VariablesResponse(emptyList())
    // Without a suspend context, or without a variables manager in it, the answer is empty.
    val variables = suspendContextManager.get()?.variablesManager?.getVariables(containerId) ?: return VariablesResponse(emptyList())
    return VariablesResponse(variables)
  }

  /**
   * With no session this does nothing, but the reply still says all threads continued.
   */
  override suspend fun continueExecution(args: ContinueArguments): ContinueResponse {
    withContext(Dispatchers.EDT) { session?.resume() }
    return ContinueResponse(allThreadsContinued = true)
  }

  override suspend fun next(args: NextArguments) {
    // DAP's `next` maps to step over in this integration.
    withContext(Dispatchers.EDT) { session?.stepOver(false) }
  }

  /**
   * Smart step into is used only when the client names a target and the session is suspended;
   * otherwise a plain step into runs on EDT.
   */
  override suspend fun stepIn(args: StepInArguments) {
    val targetId = args.targetId
    val manager = suspendContextManager.get()
    if (targetId != null && manager != null) manager.smartStepIntoManager.smartStepInto(targetId)
    else withContext(Dispatchers.EDT) { session?.stepInto() }
  }

  override suspend fun stepOut(args: StepOutArguments) {
    withContext(Dispatchers.EDT) { session?.stepOut() }
  }

  override suspend fun stepBack(args: StepBackArguments) {}

  override suspend fun reverseContinue(args: ReverseContinueArguments): ReverseContinueResponse {
    return ReverseContinueResponse(true)
  }

  override suspend fun goto_(args: GotoArguments) {}

  override suspend fun pause(args: PauseArguments) {
    withContext(Dispatchers.EDT) { session?.pause() }
  }

  /**
   * Does nothing when the session is not suspended.
   */
  override suspend fun restartFrame(args: RestartFrameArguments) {
    val manager = suspendContextManager.get() ?: return
    manager.restartFrame(args.frameId)
  }

  override suspend fun terminateThreads(args: TerminateThreadsArguments) {}

  /**
   * Unlike most handlers here, this one throws IllegalStateException when not suspended, so the
   * client gets an error.
   */
  override suspend fun setVariable(args: SetVariableArguments): SetVariableResponse {
    return suspendContextManager.get()?.variablesManager?.setVariable(args) ?: error("No active suspend context")
  }

  /**
   * Both failure cases answer with the message text as the result and variables reference 0. For
   * example, a request without a frameId gets the stack frames only message.
   */
  override suspend fun evaluate(args: EvaluateArguments): EvaluateResponse {
    val frameId = args.frameId?.fromDapId() ?: return EvaluateResponse(
      result = "Evaluation is supported for stack frames only",
      variablesReference = VariablesReference(0),
    )
    return suspendContextManager.get()?.evaluateManager?.evaluate(args.expression, frameId, args.context) ?: EvaluateResponse(
      result = "No active suspend context",
      variablesReference = VariablesReference(0),
    )
  }

  override suspend fun setExpression(args: SetExpressionArguments): SetExpressionResponse {
    return SetExpressionResponse("")
  }

  override suspend fun source(args: SourceArguments): SourceResponse {
    return SourceResponse("")
  }

  override suspend fun loadedSources(args: LoadedSourcesArguments): LoadedSourcesResponse {
    return LoadedSourcesResponse(emptyList())
  }

  override suspend fun gotoTargets(args: GotoTargetsArguments): GotoTargetsResponse {
    return GotoTargetsResponse(emptyList())
  }

  /**
   * Empty when not suspended or when no targets are computed.
   */
  override suspend fun stepInTargets(args: StepInTargetsArguments): StepInTargetsResponse {
    val targets = suspendContextManager.get()?.smartStepIntoManager?.computeStepInTargets()
    return StepInTargetsResponse(targets = targets ?: emptyList())
  }

  override suspend fun readMemory(args: ReadMemoryArguments): ReadMemoryResponse {
    return ReadMemoryResponse(address = "0x0")
  }

  override suspend fun locations(args: LocationsArguments): LocationsResponse {
    return LocationsResponse()
  }

  override suspend fun writeMemory(args: WriteMemoryArguments): WriteMemoryResponse {
    return WriteMemoryResponse()
  }

  override suspend fun disassemble(args: DisassembleArguments): DisassembleResponse {
    return DisassembleResponse(emptyList())
  }

  override suspend fun modules(args: ModulesArguments): ModulesResponse {
    return ModulesResponse(emptyList())
  }

  /**
   * Empty when not suspended or when the context has no completions manager.
   */
  override suspend fun completions(args: CompletionsArguments): CompletionsResponse {
    return CompletionsResponse(suspendContextManager.get()?.completionsManager?.computeCompletions(args) ?: emptyList())
  }

  /**
   * Answers every request with an empty id and break mode Never.
   */
  override suspend fun exceptionInfo(args: ExceptionInfoArguments): ExceptionInfoResponse {
    return ExceptionInfoResponse(
      exceptionId = "",
      breakMode = ExceptionBreakMode.Never,
    )
  }

  /**
   * Does nothing.
   */
  override suspend fun cancel(args: CancelArguments) {}
}
