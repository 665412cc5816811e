package com.jetbrains.dap.platform

import com.intellij.execution.process.ProcessHandler
import kotlinx.coroutines.CoroutineScope

/**
 * Ends one launched debuggee through its process handler; the scope is not used.
 */
internal class XDebuggerDapServerTerminateLaunchedProcessClosure(
  private val handler: ProcessHandler,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // On the IO dispatcher, since waiting for the process to exit blocks.
    terminateLaunchedProcess(handler)
  }
}
