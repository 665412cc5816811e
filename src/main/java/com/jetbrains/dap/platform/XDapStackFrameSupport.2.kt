package com.jetbrains.dap.platform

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
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private val logger = logger<XDapStackFrameSupport>()

/**
 * Collects every execution stack reported for the suspend context, in arrival order. The result is
 * partial, possibly empty, when an error event arrives.
 */
internal suspend fun collectExecutionStacks(suspendContextId: XSuspendContextId): List<XExecutionStackDto> = coroutineScope {
    val executionStacks = mutableListOf<XExecutionStackDto>()
    val completed = CompletableDeferred<Unit>()
    launch {
        XDebugSessionApi.getInstance().computeExecutionStacks(suspendContextId).collect {
            when (it) {
                is NewExecutionStacksEvent -> {
                    executionStacks.addAll(it.stacks)
                    if (it.last) {
                        completed.complete(Unit)
                        // Cancels the collecting child so the surrounding coroutineScope can
                        // return; without it the scope would wait for the flow to end on its own.
                        cancel()
                    }
                }
                is ErrorOccurredEvent -> {
                    // An error ends collection, but the stacks gathered so far are still returned
                    // and no exception is raised.
                    completed.complete(Unit)
                    cancel()
                }
            }
        }
    }
    // Suspends until the last batch or an error. If the flow ends without either, this waits
    // forever.
    completed.await()
    executionStacks
}

/**
 * Frames start at firstIndex; NewPresentation events are skipped, and errors end collection like
 * in collectExecutionStacks.
 */
internal suspend fun collectStackFrames(executionStackId: XExecutionStackId, firstIndex: Int): List<XStackFrameDto> = coroutineScope {
    val stackFrames = mutableListOf<XStackFrameDto>()
    val completed = CompletableDeferred<Unit>()
    launch {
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
