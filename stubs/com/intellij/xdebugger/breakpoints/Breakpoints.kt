// Stand-in for the host platform: breakpoints and the project's breakpoint manager.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.evaluation.XExpression
import java.util.concurrent.CopyOnWriteArrayList

open class XBreakpointType<P>(val id: String)

abstract class XLineBreakpointType<P>(id: String) : XBreakpointType<P>(id) {
  abstract fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean
  abstract fun createBreakpointProperties(file: VirtualFile, line: Int): P
}

open class XBreakpoint<P>(val type: XBreakpointType<P>, val properties: P) {
  @Volatile var conditionExpression: XExpression? = null
}

class XLineBreakpoint<P>(type: XLineBreakpointType<P>, val fileUrl: String, val line: Int, properties: P) : XBreakpoint<P>(type, properties)

interface XBreakpointListener {
  fun breakpointAdded(breakpoint: XBreakpoint<*>)
  fun breakpointRemoved(breakpoint: XBreakpoint<*>)
}

class XBreakpointManager {
  private val breakpoints = CopyOnWriteArrayList<XBreakpoint<*>>()
  private val listeners = CopyOnWriteArrayList<XBreakpointListener>()

  /**
   * Gives the live copy-on-write list, where the platform returns an array; iterating it still
   * sees a fixed snapshot.
   */
  val allBreakpoints: List<XBreakpoint<*>> get() = breakpoints

  fun <P> addLineBreakpoint(type: XLineBreakpointType<P>, fileUrl: String, line: Int, properties: P) =
    add(XLineBreakpoint(type, fileUrl, line, properties))

  fun <P> addBreakpoint(type: XBreakpointType<P>, properties: P) = add(XBreakpoint(type, properties))

  private fun <B : XBreakpoint<*>> add(breakpoint: B): B {
    breakpoints += breakpoint
    listeners.forEach { it.breakpointAdded(breakpoint) }
    return breakpoint
  }

  fun removeBreakpoint(breakpoint: XBreakpoint<*>) {
    if (breakpoints.remove(breakpoint)) listeners.forEach { it.breakpointRemoved(breakpoint) }
  }

  fun addBreakpointListener(listener: XBreakpointListener) = listeners.add(listener)

  fun removeBreakpointListener(listener: XBreakpointListener) = listeners.remove(listener)
}
