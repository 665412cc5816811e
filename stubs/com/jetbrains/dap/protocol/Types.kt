// Stand-in for the DAP library's data types, named and shaped as in the DAP specification.
package com.jetbrains.dap.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The DAP specification lists further capability flags, such as supportsConfigurationDoneRequest
 * and supportsExceptionOptions, which this stub cannot report.
 */
@Serializable
data class Capabilities(
  val supportsConditionalBreakpoints: Boolean? = null,
  val supportsFunctionBreakpoints: Boolean? = null,
  val supportsHitConditionalBreakpoints: Boolean? = null,
  val supportsLogPoints: Boolean? = null,
  val exceptionBreakpointFilters: List<ExceptionBreakpointsFilter>? = null,
  val supportsStepBack: Boolean? = null,
  val supportsSetVariable: Boolean? = null,
  val supportsRestartFrame: Boolean? = null,
  val supportsGotoTargetsRequest: Boolean? = null,
  val supportsStepInTargetsRequest: Boolean? = null,
  val supportsRestartRequest: Boolean? = null,
  val supportsCompletionsRequest: Boolean? = null,
  val completionTriggerCharacters: List<String>? = null,
  val supportsModulesRequest: Boolean? = null,
  val supportsTerminateRequest: Boolean? = null,
  val supportsExceptionInfoRequest: Boolean? = null,
  val supportTerminateDebuggee: Boolean? = null,
  val supportsEvaluateForHovers: Boolean? = null,
  val supportsLoadedSourcesRequest: Boolean? = null,
  val supportsTerminateThreadsRequest: Boolean? = null,
  val supportsSetExpression: Boolean? = null,
  val supportsDataBreakpoints: Boolean? = null,
  val supportsReadMemoryRequest: Boolean? = null,
  val supportsWriteMemoryRequest: Boolean? = null,
  val supportsDisassembleRequest: Boolean? = null,
  val supportsCancelRequest: Boolean? = null,
  val supportsBreakpointLocationsRequest: Boolean? = null,
  val supportsInstructionBreakpoints: Boolean? = null,
)

@Serializable
data class ExceptionBreakpointsFilter(val filter: String, val label: String, val default: Boolean? = null)

@Serializable
data class Source(val name: String? = null, val path: String? = null)

@Serializable
data class SourceBreakpoint(
  val line: DapLine,
  val condition: String? = null,
  val hitCondition: String? = null,
  val logMessage: String? = null,
)

@Serializable
data class FunctionBreakpoint(val name: String, val condition: String? = null, val hitCondition: String? = null)

@Serializable
data class Breakpoint(val verified: Boolean, val id: Int? = null, val message: String? = null, val line: DapLine? = null)

@Serializable
data class BreakpointLocation(val line: DapLine)

/** [detail] is not a DAP field: callers pass it, and it is never sent. */
@Serializable
data class Thread(val id: ThreadId, val name: String, @Transient val detail: String? = null)

@Serializable
data class StackFrame(
  val id: StackFrameId,
  val name: String,
  val source: Source? = null,
  val line: DapLine,
  val column: DapColumn,
)

@Serializable
data class Scope(
  val name: String,
  val presentationHint: ScopePresentationHint? = null,
  val variablesReference: VariablesReference,
  val expensive: Boolean,
)

@Serializable
data class Variable(
  val name: String,
  val value: String,
  val type: String? = null,
  val variablesReference: VariablesReference,
)

@Serializable
data class StepInTarget(
  val id: DapId,
  val label: String,
  val line: DapLine? = null,
  val column: DapColumn? = null,
  val endLine: DapLine? = null,
  val endColumn: DapColumn? = null,
)

@Serializable
data class CompletionItem(val label: String, val type: String? = null)

// Only ever sent in empty lists.
@Serializable class GotoTarget
@Serializable class Module
@Serializable class DisassembledInstruction

@Serializable
enum class EvaluateContext {
  @SerialName("watch") Watch,
  @SerialName("repl") Repl,
  @SerialName("hover") Hover,
  @SerialName("clipboard") Clipboard,
  @SerialName("variables") Variables,
}

@Serializable
enum class ScopePresentationHint { @SerialName("locals") Locals }

/**
 * The DAP specification also has always, unhandled and userUnhandled; this stub's enum has only
 * never.
 */
@Serializable
enum class ExceptionBreakMode { @SerialName("never") Never }

/**
 * The DAP specification also names step, exception, pause, entry, goto and the function, data and
 * instruction breakpoint reasons; this stub's enum can only send breakpoint.
 */
@Serializable
enum class StopReason { @SerialName("breakpoint") Breakpoint }

/**
 * The DAP specification also has important and telemetry categories, which this stub's enum lacks.
 */
@Serializable
enum class OutputCategory {
  @SerialName("console") Console,
  @SerialName("stdout") Stdout,
  @SerialName("stderr") Stderr,
}

@Serializable
enum class InvalidatedAreas {
  @SerialName("all") All,
  @SerialName("stacks") Stacks,
  @SerialName("threads") Threads,
  @SerialName("variables") Variables,
}
