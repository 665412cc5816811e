// Stand-in for the DAP library's request arguments; those whose fields nobody reads are empty.
package com.jetbrains.dap.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The DAP specification also defines optional fields such as clientID, locale, pathFormat and
 * supportsVariableType; this stub keeps only these three.
 */
@Serializable
data class InitializeRequestArguments(
  val adapterID: String,
  val linesStartAt1: Boolean? = null,
  val columnsStartAt1: Boolean? = null,
)

/** The client's whole launch object, kept undecoded: each adapter reads its own keys. */
class LaunchRequestArguments(val arguments: JsonObject)

@Serializable
data class AttachRequestArguments(val port: Int? = null)

@Serializable
data class DisconnectArguments(val terminateDebuggee: Boolean? = null)

@Serializable
data class SetBreakpointsArguments(val source: Source, val breakpoints: List<SourceBreakpoint>? = null)

@Serializable
data class SetFunctionBreakpointsArguments(val breakpoints: List<FunctionBreakpoint>)

@Serializable
data class SetExceptionBreakpointsArguments(val filters: List<String>)

@Serializable
data class BreakpointLocationsArguments(val source: Source, val line: DapLine, val endLine: DapLine? = null)

@Serializable
data class StackTraceArguments(val threadId: ThreadId, val startFrame: Int? = null, val levels: Int? = null)

@Serializable
data class ScopesArguments(val frameId: StackFrameId)

@Serializable
data class VariablesArguments(val variablesReference: VariablesReference)

@Serializable
data class SetVariableArguments(val variablesReference: VariablesReference, val name: String, val value: String)

@Serializable
data class EvaluateArguments(
  val expression: String,
  val frameId: StackFrameId? = null,
  val context: EvaluateContext? = null,
)

@Serializable
data class CompletionsArguments(
  val text: String,
  val column: DapColumn,
  val frameId: StackFrameId? = null,
  val line: DapLine? = null,
)

@Serializable
data class StepInArguments(val threadId: ThreadId, val targetId: DapId? = null)

@Serializable
data class RestartFrameArguments(val frameId: StackFrameId)

/**
 * These bodies are empty in this stub, while in the DAP specification, for example,
 * ContinueArguments, NextArguments and PauseArguments carry a required threadId and
 * CancelArguments an optional requestId, so none of those values can be read here.
 */
@Serializable class CancelArguments
@Serializable class ConfigurationDoneArguments
@Serializable class ContinueArguments
@Serializable class DataBreakpointInfoArguments
@Serializable class DisassembleArguments
@Serializable class ExceptionInfoArguments
@Serializable class GotoArguments
@Serializable class GotoTargetsArguments
@Serializable class LoadedSourcesArguments
@Serializable class LocationsArguments
@Serializable class ModulesArguments
@Serializable class NextArguments
@Serializable class PauseArguments
@Serializable class ReadMemoryArguments
@Serializable class RestartArguments
@Serializable class ReverseContinueArguments
@Serializable class SetDataBreakpointsArguments
@Serializable class SetExpressionArguments
@Serializable class SetInstructionBreakpointsArguments
@Serializable class SourceArguments
@Serializable class StepBackArguments
@Serializable class StepInTargetsArguments
@Serializable class StepOutArguments
@Serializable class TerminateArguments
@Serializable class TerminateThreadsArguments
@Serializable class WriteMemoryArguments
