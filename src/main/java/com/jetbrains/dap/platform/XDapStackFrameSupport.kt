package com.jetbrains.dap.platform

import com.intellij.ide.vfs.virtualFile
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

object XDapStackFrameSupport {

  suspend fun threads(suspendContextModel: XSuspendContextModel?): ThreadsResponse {
    logger.trace("threads requested")
    if (suspendContextModel == null) {
      // With no suspend context, one placeholder thread with id 0 is reported, so the client never
      // gets an empty thread list.
      return ThreadsResponse(listOf(Thread(ThreadId(0), "dummy thread", null)))
    }

    val stacks = collectExecutionStacks(suspendContextModel.id)
    val threads = stacks.map { stack ->
      Thread(dapId(stack.executionStackId), stack.displayName, null)
    }
    return ThreadsResponse(threads)
  }

  suspend fun stackTrace(args: StackTraceArguments): StackTraceResponse {
    logger.trace("stackTrace requested $args")
    val threadId = args.threadId
    val startFrame = args.startFrame ?: 0
    // A null levels means no limit.
    val maxFrames = args.levels ?: Int.MAX_VALUE

    val executionStackId = threadId.fromDapId()

    val frames = collectStackFrames(executionStackId, startFrame)
    val rangeFrames = frames.take(maxFrames)

    val stackFrames = rangeFrames.map { frame ->
      val file = frame.sourcePosition?.fileId?.virtualFile()
      val stackFrameId = frame.stackFrameId
      val dapFrameId: StackFrameId = dapId(stackFrameId)

      val presentation = frame.textPresentation.fragments.joinToString("") { it.text }
      // Frames without a source position get line 0 and no source.
      val line = frame.sourcePosition?.line?.asDapLine() ?: DapLine(0)
      // The column is always reported as the converted 0.
      val column = asDapColumn(0)
      val source = file?.let { Source(it.name, UriConverter.intellijUriToLspUri(file.url)) }
      StackFrame(
        id = dapFrameId,
        name = presentation,
        source = source,
        line = line,
        column = column
      )
    }
    // The total counts every frame from startFrame on, not just those returned. For example,
    // startFrame 20 with 30 frames collected and levels 10 returns 10 frames and a total of 50.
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
