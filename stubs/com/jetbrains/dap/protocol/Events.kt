// Stand-in for the DAP library's event bodies, named and shaped as in the DAP specification.
package com.jetbrains.dap.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StoppedEventArguments(
  val reason: StopReason,
  val threadId: ThreadId? = null,
  val allThreadsStopped: Boolean? = null,
)

@Serializable
data class ContinuedEventArguments(val threadId: ThreadId, val allThreadsContinued: Boolean? = null)

/**
 * The DAP specification also has an optional restart field; this stub has no fields.
 */
@Serializable class TerminatedEventArguments

@Serializable
data class OutputEventArguments(val output: String, val category: OutputCategory? = null)

@Serializable
data class InvalidatedEventArguments(val areas: List<InvalidatedAreas>? = null)
