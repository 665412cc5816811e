/*
 * Adapts a Runnable into a suspend scope function that runs it directly and ignores the scope.
 */
package com.jetbrains.dap.platform

import kotlinx.coroutines.CoroutineScope

internal class DapEvaluateManagerEvaluateCacheClosure(
  private val command: Runnable,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    command.run()
  }
}
