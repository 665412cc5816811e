// Stand-in for the host platform: the side of a debugger that a language plug-in implements.
package com.intellij.xdebugger

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XDropFrameHandler
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler

interface XDebugSession {
  val project: Project

  /** The debug process stopped: a breakpoint, the end of a step, a pause or an exception. */
  fun positionReached(suspendContext: XSuspendContext)

  fun stepInto()
}

open class XSourcePosition(val file: VirtualFile, val line: Int)

abstract class XDebugProcess(val session: XDebugSession) {
  abstract val processHandler: ProcessHandler
  abstract fun getEditorsProvider(): XDebuggerEditorsProvider
  open val smartStepIntoHandler: XSmartStepIntoHandler? get() = null
  open val dropFrameHandler: XDropFrameHandler? get() = null
  abstract fun startPausing()
  abstract fun resume(context: XSuspendContext)
  abstract fun startStepOver(context: XSuspendContext)
  abstract fun startStepInto(context: XSuspendContext)
  abstract fun startStepOut(context: XSuspendContext)
  abstract fun stop()
}

fun interface XDebugProcessStarter {
  fun start(session: XDebugSession): XDebugProcess
}
