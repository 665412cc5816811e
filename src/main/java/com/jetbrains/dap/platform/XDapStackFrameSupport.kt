/*
 * Answers the threads, stackTrace and scopes requests from the platform's debugger RPC API.
 * Threads are the execution stacks of the current suspend context, frames come from the chosen
 * stack, and scopes returns a single Locals scope whose variables reference is derived from the
 * frame id. Both collectors launch a child coroutine that gathers streamed events until the last
 * batch or an error arrives, then return what was gathered. An error therefore yields a partial or
 * empty list instead of an exception. Ids move between the platform's form and the protocol's form
 * through dapId, fromDapId and dapVariableId.
 */
package com.jetbrains.dap.platform

import com.intellij.ide.vfs.virtualFile
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.debugger.impl.rpc.ErrorOccurredEvent
import com.intellij.platform.debugger.impl.rpc.NewExecutionStacksEvent
import com.intellij.platform.debugger.impl.rpc.XDebugSessionApi
import com.intellij.platform.debugger.impl.rpc.XExecutionStackApi
import com.intellij.platform.debugger.impl.rpc.XExecutionStackDto
import com.intellij.platform.debugger.impl.rpc.XExecutionStackId
import com.intellij.platform.debugger.impl.rpc.XStackFrameDto
import com.intellij.platform.debugger.impl.rpc.XStackFramesEvent
import com.intellij.platform.debugger.impl.rpc.XSuspendContextId
import com.intellij.xdebugger.impl.rpc.models.XSuspendContextModel
import com.jetbrains.dap.protocol.DapLine
import com.jetbrains.dap.protocol.Scope
import com.jetbrains.dap.protocol.ScopePresentationHint
import com.jetbrains.dap.protocol.ScopesArguments
import com.jetbrains.dap.protocol.ScopesResponse
import com.jetbrains.dap.protocol.Source
import com.jetbrains.dap.protocol.StackFrame
import com.jetbrains.dap.protocol.StackFrameId
import com.jetbrains.dap.protocol.StackTraceArguments
import com.jetbrains.dap.protocol.StackTraceResponse
import com.jetbrains.dap.protocol.Thread
import com.jetbrains.dap.protocol.ThreadId
import com.jetbrains.dap.protocol.ThreadsResponse
import com.jetbrains.dap.protocol.VariablesReference
import com.jetbrains.ls.api.core.util.UriConverter

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state, so each request fetches fresh data from the session API.
 */
object XDapStackFrameSupport {

  suspend fun threads(suspendContextModel: XSuspendContextModel?): ThreadsResponse {
    logger.trace("threads requested")
    // Without a suspend context, one placeholder thread with id 0 is reported so the client still
    // has a thread to show.
    if (suspendContextModel == null) {
      return ThreadsResponse(listOf(Thread(ThreadId(0), "dummy thread", null)))
    }

    val stacks = collectExecutionStacks(suspendContextModel.id)
    // Each execution stack becomes one thread whose id is derived from the stack id, so stackTrace
    // can turn it back with fromDapId.
    val threads = stacks.map { stack ->
      Thread(dapId(stack.executionStackId), stack.displayName, null)
    }
    return ThreadsResponse(threads)
  }

  suspend fun stackTrace(args: StackTraceArguments): StackTraceResponse {
    logger.trace("stackTrace requested $args")
    val threadId = args.threadId
    val startFrame = args.startFrame ?: 0
    // Without levels, all frames from startFrame onward are returned.
    val maxFrames = args.levels ?: Int.MAX_VALUE

    val executionStackId = threadId.fromDapId()

    // The platform already starts at startFrame, so take only trims the tail.
    val frames = collectStackFrames(executionStackId, startFrame)
    val rangeFrames = frames.take(maxFrames)

    val stackFrames = rangeFrames.map { frame ->
      val file = frame.sourcePosition?.fileId?.virtualFile()
      val stackFrameId = frame.stackFrameId
      val dapFrameId: StackFrameId = dapId(stackFrameId)

      val presentation = frame.textPresentation.fragments.joinToString("") { it.text }
      val line = frame.sourcePosition?.line?.asDapLine() ?: DapLine(0)
      // The column is not taken from the frame; every frame reports the column built from 0.
      val column = 0.asDapColumn()
      val source = file?.let { Source(it.name, UriConverter.intellijUriToLspUri(file.url)) }
      StackFrame(
        id = dapFrameId,
        name = presentation,
        source = source,
        line = line,
        column = column
      )
    }
    // The total counts the skipped frames plus every fetched frame, not just those returned:
    // startFrame 5 with 20 frames fetched and levels 10 reports 25.
    return StackTraceResponse(stackFrames, startFrame + frames.size)
  }

  fun scopes(args: ScopesArguments): ScopesResponse {
    logger.trace("scopes requested $args")
    val frameId: StackFrameId = args.frameId
    // the frame's variables are exposed through a single "Locals" scope
    val variablesReference: VariablesReference = dapVariableId(frameId.fromDapId())
    return ScopesResponse(listOf(Scope("Locals", ScopePresentationHint.Locals, variablesReference, expensive = false)))
  }

}

private val logger = logger<XDapStackFrameSupport>()

/**
 * coroutineScope makes the launched collector a child, so the function returns only after it ends.
 */
internal suspend fun collectExecutionStacks(suspendContextId: XSuspendContextId): List<XExecutionStackDto> = coroutineScope {
    val executionStacks = mutableListOf<XExecutionStackDto>()
    val completed = CompletableDeferred<Unit>()
    // Collecting in a separate coroutine lets it cancel itself once done without cancelling the
    // caller.
    launch {
        XDebugSessionApi.getInstance().computeExecutionStacks(suspendContextId).collect {
            when (it) {
                is NewExecutionStacksEvent -> {
                    executionStacks.addAll(it.stacks)
                    if (it.last) {
                        completed.complete(Unit)
                        // cancel() stops only the launched collector; completed is already set, so
                        // the await below returns.
                        cancel()
                    }
                }
                is ErrorOccurredEvent -> {
                    // On an error the stacks received so far are returned and the error itself is
                    // dropped.
                    completed.complete(Unit)
                    cancel()
                }
            }
        }
    }
    completed.await()
    executionStacks
}

internal suspend fun collectStackFrames(executionStackId: XExecutionStackId, firstIndex: Int): List<XStackFrameDto> = coroutineScope {
    val stackFrames = mutableListOf<XStackFrameDto>()
    val completed = CompletableDeferred<Unit>()
    launch {
        // Frames are requested from firstIndex, so the list holds only frames at or after that
        // index.
        XExecutionStackApi.getInstance().computeStackFrames(executionStackId, firstIndex, null).collect {
            when (it) {
                is XStackFramesEvent.XNewStackFrames -> {
                    stackFrames.addAll(it.frames)
                    if (it.last) {
                        completed.complete(Unit)
                        cancel()
                    }
                }
                is XStackFramesEvent.ErrorOccurred -> {
                    // On an error the frames received so far are returned and the error is
                    // dropped.
                    completed.complete(Unit)
                    cancel()
                }
                is XStackFramesEvent.NewPresentation -> {
                    // presentation updates are not needed here
                }
            }
        }
    }
    completed.await()
    stackFrames
}
