package com.jetbrains.dap.platform

import com.intellij.execution.KillableProcess
import com.intellij.execution.process.ProcessHandler

/**
 * Destroys the process of [handler], killing it if it does not exit within the graceful termination timeout.
 */
internal suspend fun terminateLaunchedProcess(handler: ProcessHandler) {
  handler.destroyProcess()
  // Force-kill only when the five-second graceful wait expires and the handler supports killing.
  if (!handler.waitFor(GRACEFUL_TERMINATION_TIMEOUT_MS) && handler is KillableProcess && handler.canKillProcess()) {
    handler.killProcess()
  }
}
