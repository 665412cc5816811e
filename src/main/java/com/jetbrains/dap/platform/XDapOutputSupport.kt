/*
 * Builds a process listener that forwards each chunk of process text to the client as an output
 * event. Stdout is checked before stderr, and any other output type is sent as Console.
 */
package com.jetbrains.dap.platform

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key
import com.jetbrains.dap.protocol.DapClientProxy
import com.jetbrains.dap.protocol.OutputCategory
import com.jetbrains.dap.protocol.OutputEventArguments

fun createProcessOutputListener(clientProxy: DapClientProxy) =
  object : ProcessListener {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      val category = when {
        ProcessOutputType.isStdout(outputType) -> OutputCategory.Stdout
        ProcessOutputType.isStderr(outputType) -> OutputCategory.Stderr
        else -> OutputCategory.Console
      }
      clientProxy.output(
        OutputEventArguments(
          category = category,
          output = event.text
        )
      )
    }
  }
