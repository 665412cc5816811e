// Stand-in for the host platform: a process that can be killed after a graceful stop.
package com.intellij.execution

interface KillableProcess {
  fun canKillProcess(): Boolean
  fun killProcess()
}
