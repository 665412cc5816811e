// Stand-in for the host platform: scope lifetime helpers.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs [action] once the scope is cancelled. */
fun CoroutineScope.awaitCancellationAndInvoke(action: suspend CoroutineScope.() -> Unit) {
  launch {
    try {
      awaitCancellation()
    } finally {
      withContext(NonCancellable) { action() }
    }
  }
}

/** A disposable that is disposed when the scope ends. */
fun CoroutineScope.asDisposable(): Disposable {
  val disposable = Disposable {}
  coroutineContext.job.invokeOnCompletion { Disposer.dispose(disposable) }
  return disposable
}
