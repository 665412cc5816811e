/*
 * Launches a collector that stores each presentation from the flow in the shared AtomicReference.
 * It then returns a second job that polls that reference and cancels the collector once the value
 * stops changing.
 */
package com.jetbrains.dap.platform

import com.intellij.platform.debugger.impl.rpc.XValueSerializedPresentation
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class DapEvaluateManagerAwaitPresentationDoesntChangeClosure(
  private val presentations: Flow<XValueSerializedPresentation>,
  private val lastValue: AtomicReference<XValueSerializedPresentation?>,
  private val manager: DapEvaluateManager,
) : suspend (CoroutineScope) -> Job {
  override suspend fun invoke(scope: CoroutineScope): Job {
    // Runs concurrently with the polling job below. The two jobs share state only through
    // lastValue.
    val collectJob = scope.launch { presentations.collect { lastValue.set(it) } }
    // Stops collecting once the presentation stays the same for PRESENTATION_STABLE_DURATION.
    return scope.launch {
      if (!isActive) return@launch
      var before = lastValue.get()
      delay(manager.PRESENTATION_STABLE_DURATION)
      // The values are compared with equals. The loop exits only after one full wait with no
      // change. For example, if the value is null before and after the first delay, the loop is
      // skipped.
      while (before != lastValue.get()) {
        if (!isActive) return@launch
        before = lastValue.get()
        delay(manager.PRESENTATION_STABLE_DURATION)
      }
      collectJob.cancel()
    }
  }
}
