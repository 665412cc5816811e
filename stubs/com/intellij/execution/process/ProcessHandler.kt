// Stand-in for the host platform: process handlers, their listeners and output types.
package com.intellij.execution.process

import com.intellij.execution.KillableProcess
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ProcessEvent(val processHandler: ProcessHandler, val text: String = "", val exitCode: Int = 0)

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
  fun processTerminated(event: ProcessEvent) {}
}

class ProcessOutputType(name: String) : Key<Any>(name) {
  companion object {
    val STDOUT = ProcessOutputType("stdout")
    val STDERR = ProcessOutputType("stderr")
    val SYSTEM = ProcessOutputType("system")
    /**
     * Only the STDOUT key itself matches here; the platform's check also accepts output types
     * whose base type is stdout.
     */
    fun isStdout(key: Key<*>) = key == STDOUT
    fun isStderr(key: Key<*>) = key == STDERR
  }
}

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val terminated = CountDownLatch(1)
  val isProcessTerminated: Boolean get() = terminated.count == 0L

  fun addProcessListener(listener: ProcessListener) = listeners.add(listener)

  fun addProcessListener(listener: ProcessListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  open fun startNotify() = listeners.forEach { it.startNotified(ProcessEvent(this)) }

  abstract fun destroyProcess()

  fun waitFor(timeoutMs: Long): Boolean = terminated.await(timeoutMs, TimeUnit.MILLISECONDS)

  fun notifyTextAvailable(text: String, outputType: Key<*>) =
    listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }

  /**
   * Public in this stub, while the platform keeps it protected; a second call returns early, so
   * listeners hear of termination once.
   */
  fun notifyProcessTerminated(exitCode: Int) {
    synchronized(terminated) {
      if (isProcessTerminated) return
      terminated.countDown()
    }
    listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = exitCode)) }
  }
}

/** A handler over an OS process: its stdout and stderr go to the listeners as they come. */
class KillableProcessHandler(private val process: Process) : ProcessHandler(), KillableProcess {
  override fun startNotify() {
    super.startNotify()
    val readers = listOf(process.inputStream to ProcessOutputType.STDOUT, process.errorStream to ProcessOutputType.STDERR).map { (stream, type) ->
      thread(isDaemon = true) {
        val reader = stream.reader()
        val buffer = CharArray(8192)
        while (true) {
          // A destroyed process closes the stream under the reader.
          val n = runCatching { reader.read(buffer) }.getOrDefault(-1).takeIf { it >= 0 } ?: break
          notifyTextAvailable(String(buffer, 0, n), type)
        }
      }
    }
    thread(isDaemon = true) {
      val exitCode = process.waitFor()
      readers.forEach { it.join() }
      notifyProcessTerminated(exitCode)
    }
  }

  override fun destroyProcess() {
    process.destroy()
  }

  override fun canKillProcess() = process.isAlive

  override fun killProcess() {
    process.destroyForcibly()
  }
}
