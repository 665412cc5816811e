package com.jetbrains.dap.platform

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.dap.protocol.DapClientProxy
import com.jetbrains.dap.protocol.DapServer

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.annotations.VisibleForTesting

internal val logger: Logger = Logger.getInstance(XDebuggerDapServer::class.java)

/**
 * Public factory so tests can build the internal implementation.
 */
@VisibleForTesting
fun DapServer(cs: CoroutineScope, project: Project, clientProxy: DapClientProxy): DapServer {
  return XDebuggerDapServer(cs, project, clientProxy)
}

/**
 * Milliseconds to wait after destroyProcess before force-killing.
 */
internal const val GRACEFUL_TERMINATION_TIMEOUT_MS = 5000L
