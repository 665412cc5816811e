/*
 * Gives each platform debugger id (execution stack, frame, container, smart step-into target) an
 * integer for DAP messages and maps the integer back. Each kind has its own process-wide table, so
 * one number can name both a thread and a frame. Looking up an unknown number fails with an error,
 * except for variables references, which answer null.
 */
package com.jetbrains.dap.platform

import com.intellij.platform.debugger.impl.rpc.XContainerId
import com.intellij.platform.debugger.impl.rpc.XExecutionStackId
import com.intellij.platform.debugger.impl.rpc.XSmartStepIntoTargetId
import com.intellij.platform.debugger.impl.rpc.XStackFrameId
import com.jetbrains.dap.protocol.DapId
import com.jetbrains.dap.protocol.StackFrameId
import com.jetbrains.dap.protocol.ThreadId
import com.jetbrains.dap.protocol.VariablesReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * DAP ids are integers: each platform id keeps one number, and the number leads back to it. Numbers
 * start at 1, since 0 means "none" (no thread, no children).
 */
private class DapIdTable<T : Any> {
  private val numbers = ConcurrentHashMap<T, Int>()
  private val ids = ConcurrentHashMap<Int, T>()
  /**
   * Only counts up, so each number is handed out once.
   */
  private val last = AtomicInteger()

  /**
   * The first id seen gets 1, the next 2, and asking again answers the same number. The reverse
   * entry is written inside computeIfAbsent, so it exists before any caller gets the number.
   */
  fun number(id: T): Int = numbers.computeIfAbsent(id) { key -> last.incrementAndGet().also { ids[it] = key } }

  fun id(number: Int): T? = ids[number]
}

private val executionStacks = DapIdTable<XExecutionStackId>()
private val stackFrames = DapIdTable<XStackFrameId>()
private val containers = DapIdTable<XContainerId>()
private val smartStepTargets = DapIdTable<XSmartStepIntoTargetId>()

@JvmName("executionStackNumber")
internal fun XExecutionStackId.dapId(): Int = executionStacks.number(this)

internal fun dapId(id: XExecutionStackId): ThreadId = ThreadId(id.dapId())

internal fun ThreadId.fromDapId(): XExecutionStackId = executionStacks.id(value) ?: error("Unknown thread: $value")

internal fun dapId(id: XStackFrameId): StackFrameId = StackFrameId(stackFrames.number(id))

internal fun StackFrameId.fromDapId(): XStackFrameId = stackFrames.id(value) ?: error("Unknown stack frame: $value")

/** A frame's locals or a value's children. */
internal fun dapVariableId(id: XContainerId): VariablesReference = VariablesReference(containers.number(id))

internal fun VariablesReference.fromDapId(): XContainerId? = containers.id(value)

internal fun dapId(id: XSmartStepIntoTargetId): DapId = DapId(smartStepTargets.number(id))

internal fun fromDapId(id: DapId): XSmartStepIntoTargetId = smartStepTargets.id(id.value) ?: error("Unknown step-in target: ${id.value}")
