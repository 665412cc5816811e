// Stand-in for the language-server host's core API: a server bound to one project, and its debug context.
package com.jetbrains.ls.api.core

import com.intellij.openapi.project.Project

class LSServer(private val project: Project) {
  /** Runs [action] in a debug context carrying this server's project. */
  suspend fun withDebugContext(action: suspend DapContext.() -> Unit) {
    DapContext(project).action()
  }
}

class DapContext internal constructor(internal val contextProject: Project)

val DapContext.project: Project
  get() = contextProject
