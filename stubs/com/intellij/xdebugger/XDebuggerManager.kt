// Stand-in for the host platform: the project's debugger manager.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.impl.XDebuggerManagerImpl
import java.util.concurrent.ConcurrentHashMap

abstract class XDebuggerManager {
  abstract val breakpointManager: XBreakpointManager

  /** Creates a session; [starter] gives its debug process. */
  abstract fun startSession(starter: XDebugProcessStarter): XDebugSession

  companion object {
    private val managers = ConcurrentHashMap<Project, XDebuggerManager>()
    /**
     * Managers stay in this map after their project closes, unlike the platform's, which is a
     * project service.
     */
    fun getInstance(project: Project): XDebuggerManager = managers.computeIfAbsent(project) { XDebuggerManagerImpl(it) }
  }
}
