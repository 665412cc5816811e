// Stand-in for the host platform: a session's events for its one collector; the flow ends after stopped.
package com.intellij.platform.debugger.impl.backend

import com.intellij.xdebugger.impl.XDebugSessionImpl
import kotlinx.coroutines.flow.receiveAsFlow

fun XDebugSessionImpl.getSessionEventsFlow() = events.receiveAsFlow()
