// Stand-in for the DAP library's response bodies, named and shaped as in the DAP specification.
package com.jetbrains.dap.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SetBreakpointsResponse(val breakpoints: List<Breakpoint>)

@Serializable
data class SetFunctionBreakpointsResponse(val breakpoints: List<Breakpoint>)

@Serializable
data class SetExceptionBreakpointsResponse(val breakpoints: List<Breakpoint>? = null)

@Serializable
data class SetDataBreakpointsResponse(val breakpoints: List<Breakpoint>)

@Serializable
data class SetInstructionBreakpointsResponse(val breakpoints: List<Breakpoint>)

@Serializable
data class BreakpointLocationsResponse(val breakpoints: List<BreakpointLocation>)

@Serializable
data class DataBreakpointInfoResponse(val dataId: String?, val description: String)

@Serializable
data class ThreadsResponse(val threads: List<Thread>)

@Serializable
data class StackTraceResponse(val stackFrames: List<StackFrame>, val totalFrames: Int? = null)

@Serializable
data class ScopesResponse(val scopes: List<Scope>)

@Serializable
data class VariablesResponse(val variables: List<Variable>)

@Serializable
data class ContinueResponse(val allThreadsContinued: Boolean? = null)

@Serializable
data class ReverseContinueResponse(val allThreadsContinued: Boolean? = null)

@Serializable
data class SetVariableResponse(
  val value: String,
  val type: String? = null,
  val variablesReference: VariablesReference? = null,
)

@Serializable
data class EvaluateResponse(
  val result: String,
  val type: String? = null,
  val variablesReference: VariablesReference,
)

@Serializable
data class SetExpressionResponse(val value: String)

@Serializable
data class SourceResponse(val content: String)

@Serializable
data class LoadedSourcesResponse(val sources: List<Source>)

@Serializable
data class GotoTargetsResponse(val targets: List<GotoTarget>)

@Serializable
data class StepInTargetsResponse(val targets: List<StepInTarget>)

/**
 * The DAP specification also gives this body unreadableBytes and data; with only address, this
 * stub cannot return any memory contents.
 */
@Serializable
data class ReadMemoryResponse(val address: String)

@Serializable
data class DisassembleResponse(val instructions: List<DisassembledInstruction>)

@Serializable
data class ModulesResponse(val modules: List<Module>)

@Serializable
data class CompletionsResponse(val targets: List<CompletionItem>)

@Serializable
data class ExceptionInfoResponse(val exceptionId: String, val breakMode: ExceptionBreakMode)

/**
 * These are empty in this stub; in the DAP specification these bodies can carry a source location
 * and a count of bytes written.
 */
@Serializable class LocationsResponse
@Serializable class WriteMemoryResponse
