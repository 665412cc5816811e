// Stand-in for the DAP library's server and client interfaces.
package com.jetbrains.dap.protocol

import kotlinx.coroutines.Deferred

/** One suspending method per DAP request; the runner answers each request with the method's result. */
interface DapServer {
  /** Completes when the server has stopped; the runner then ends the connection. */
  val serverStoppedSignal: Deferred<Unit>

  suspend fun initialize(args: InitializeRequestArguments): Capabilities
  suspend fun launch(args: LaunchRequestArguments)
  suspend fun attach(args: AttachRequestArguments)
  suspend fun configurationDone(args: ConfigurationDoneArguments)
  suspend fun disconnect(args: DisconnectArguments)
  suspend fun terminate(args: TerminateArguments)
  suspend fun restart(args: RestartArguments)
  suspend fun setBreakpoints(args: SetBreakpointsArguments): SetBreakpointsResponse
  suspend fun setFunctionBreakpoints(args: SetFunctionBreakpointsArguments): SetFunctionBreakpointsResponse
  suspend fun setDataBreakpoints(args: SetDataBreakpointsArguments): SetDataBreakpointsResponse
  suspend fun setExceptionBreakpoints(args: SetExceptionBreakpointsArguments): SetExceptionBreakpointsResponse
  suspend fun setInstructionBreakpoints(args: SetInstructionBreakpointsArguments): SetInstructionBreakpointsResponse
  suspend fun breakpointLocations(args: BreakpointLocationsArguments): BreakpointLocationsResponse
  suspend fun dataBreakpointInfo(args: DataBreakpointInfoArguments): DataBreakpointInfoResponse
  suspend fun threads(): ThreadsResponse
  suspend fun stackTrace(args: StackTraceArguments): StackTraceResponse
  suspend fun scopes(args: ScopesArguments): ScopesResponse
  suspend fun variables(args: VariablesArguments): VariablesResponse
  suspend fun continueExecution(args: ContinueArguments): ContinueResponse
  suspend fun next(args: NextArguments)
  suspend fun stepIn(args: StepInArguments)
  suspend fun stepOut(args: StepOutArguments)
  suspend fun stepBack(args: StepBackArguments)
  suspend fun reverseContinue(args: ReverseContinueArguments): ReverseContinueResponse
  suspend fun goto_(args: GotoArguments)
  suspend fun pause(args: PauseArguments)
  suspend fun restartFrame(args: RestartFrameArguments)
  suspend fun terminateThreads(args: TerminateThreadsArguments)
  suspend fun setVariable(args: SetVariableArguments): SetVariableResponse
  suspend fun evaluate(args: EvaluateArguments): EvaluateResponse
  suspend fun setExpression(args: SetExpressionArguments): SetExpressionResponse
  suspend fun source(args: SourceArguments): SourceResponse
  suspend fun loadedSources(args: LoadedSourcesArguments): LoadedSourcesResponse
  suspend fun gotoTargets(args: GotoTargetsArguments): GotoTargetsResponse
  suspend fun stepInTargets(args: StepInTargetsArguments): StepInTargetsResponse
  suspend fun readMemory(args: ReadMemoryArguments): ReadMemoryResponse
  suspend fun locations(args: LocationsArguments): LocationsResponse
  suspend fun writeMemory(args: WriteMemoryArguments): WriteMemoryResponse
  suspend fun disassemble(args: DisassembleArguments): DisassembleResponse
  suspend fun modules(args: ModulesArguments): ModulesResponse
  suspend fun completions(args: CompletionsArguments): CompletionsResponse
  suspend fun exceptionInfo(args: ExceptionInfoArguments): ExceptionInfoResponse
  suspend fun cancel(args: CancelArguments)
}

/** Events to the client; not suspending, since process listeners on plain threads call them. */
interface DapClientProxy {
  /**
   * The DAP specification has more events, such as initialized, exited, thread, breakpoint and
   * process; this stub's proxy offers only these five, so none of the others can be sent through
   * it.
   */
  fun stopped(args: StoppedEventArguments)
  fun continued(args: ContinuedEventArguments)
  fun terminated(args: TerminatedEventArguments)
  fun output(args: OutputEventArguments)
  fun invalidated(args: InvalidatedEventArguments)
}
