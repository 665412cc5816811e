// Stand-in for the DAP library's runner: Content-Length framed JSON over a connection, one request at a time.
package com.jetbrains.dap.impl

import com.jetbrains.dap.protocol.ContinuedEventArguments
import com.jetbrains.dap.protocol.DapClientProxy
import com.jetbrains.dap.protocol.DapServer
import com.jetbrains.dap.protocol.InvalidatedEventArguments
import com.jetbrains.dap.protocol.LaunchRequestArguments
import com.jetbrains.dap.protocol.OutputEventArguments
import com.jetbrains.dap.protocol.StoppedEventArguments
import com.jetbrains.dap.protocol.TerminatedEventArguments
import com.jetbrains.lsp.implementation.LspConnection
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readFully
import io.ktor.utils.io.readUTF8Line
import io.ktor.utils.io.writeFully
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true; encodeDefaults = true }
private val log = Logger.getLogger("com.jetbrains.dap.impl.RunDapServer")

/**
 * Serves one client: requests are handled one at a time in arrival order; responses and the proxy's
 * events share one queue, so they are written in the order they were made. Returns when the server
 * stops (after answering the request in progress) or when the client closes the connection.
 */
suspend fun runDapServer(
  connection: LspConnection,
  createServer: (CoroutineScope, DapClientProxy) -> DapServer,
): Unit = coroutineScope {
  val outbox = Channel<JsonObject>(Channel.UNLIMITED)
  val writer = launch { writeMessages(connection.output, outbox) }
  // A supervisor, so a failing server coroutine does not end the connection.
  val serverScope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job))
  val server = createServer(serverScope, QueueClientProxy(outbox))
  val requests = Channel<JsonObject>(Channel.UNLIMITED)
  val reader = launch {
    try {
      while (true) requests.send(readMessage(connection.input) ?: break)
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      log.log(Level.WARNING, "Cannot read a DAP message", e)
    } finally {
      requests.close()
    }
  }
  while (true) {
    // The stop signal is checked first, so no request is taken once the server has stopped.
    val request = select<JsonObject?> {
      server.serverStoppedSignal.onJoin { null }
      requests.onReceiveCatching { it.getOrNull() }
    } ?: break
    handle(server, request, outbox)
  }
  reader.cancel()
  // The server's coroutines may still send events as they end (terminated after the stop).
  serverScope.coroutineContext.job.cancelAndJoin()
  outbox.close()
  writer.join()
}

private suspend fun handle(server: DapServer, request: JsonObject, outbox: SendChannel<JsonObject>) {
  val command = request["command"]?.jsonPrimitive?.content.orEmpty()
  val args = request["arguments"] as? JsonObject ?: JsonObject(emptyMap())
  var success = true
  var message: String? = null
  val body = try {
    server.call(command, args)
  } catch (e: Throwable) {
    currentCoroutineContext().ensureActive()
    log.log(Level.WARNING, "DAP request '$command' failed", e)
    success = false
    message = e.message ?: e.toString()
    null
  }
  outbox.send(buildJsonObject {
    put("type", "response")
    put("request_seq", request["seq"] ?: JsonPrimitive(0))
    put("success", success)
    put("command", command)
    message?.let { put("message", it) }
    body?.let { put("body", it) }
  })
  if (command == "initialize" && success) outbox.send(event("initialized", null))
}

private suspend fun DapServer.call(command: String, a: JsonObject): JsonElement? {
  val result: Any = when (command) {
    "initialize" -> initialize(a.decode())
    "launch" -> launch(LaunchRequestArguments(a))
    "attach" -> attach(a.decode())
    "configurationDone" -> configurationDone(a.decode())
    "disconnect" -> disconnect(a.decode())
    "terminate" -> terminate(a.decode())
    "restart" -> restart(a.decode())
    "setBreakpoints" -> setBreakpoints(a.decode())
    "setFunctionBreakpoints" -> setFunctionBreakpoints(a.decode())
    "setDataBreakpoints" -> setDataBreakpoints(a.decode())
    "setExceptionBreakpoints" -> setExceptionBreakpoints(a.decode())
    "setInstructionBreakpoints" -> setInstructionBreakpoints(a.decode())
    "breakpointLocations" -> breakpointLocations(a.decode())
    "dataBreakpointInfo" -> dataBreakpointInfo(a.decode())
    "threads" -> threads()
    "stackTrace" -> stackTrace(a.decode())
    "scopes" -> scopes(a.decode())
    "variables" -> variables(a.decode())
    "continue" -> continueExecution(a.decode())
    "next" -> next(a.decode())
    "stepIn" -> stepIn(a.decode())
    "stepOut" -> stepOut(a.decode())
    "stepBack" -> stepBack(a.decode())
    "reverseContinue" -> reverseContinue(a.decode())
    "goto" -> goto_(a.decode())
    "pause" -> pause(a.decode())
    "restartFrame" -> restartFrame(a.decode())
    "terminateThreads" -> terminateThreads(a.decode())
    "setVariable" -> setVariable(a.decode())
    "evaluate" -> evaluate(a.decode())
    "setExpression" -> setExpression(a.decode())
    "source" -> source(a.decode())
    "loadedSources" -> loadedSources(a.decode())
    "gotoTargets" -> gotoTargets(a.decode())
    "stepInTargets" -> stepInTargets(a.decode())
    "readMemory" -> readMemory(a.decode())
    "locations" -> locations(a.decode())
    "writeMemory" -> writeMemory(a.decode())
    "disassemble" -> disassemble(a.decode())
    "modules" -> modules(a.decode())
    "completions" -> completions(a.decode())
    "exceptionInfo" -> exceptionInfo(a.decode())
    "cancel" -> cancel(a.decode())
    else -> error("Unknown command: $command")
  }
  // A request without a result gets a response without a body.
  return if (result == Unit) null else json.encodeToJsonElement(serializer(result.javaClass), result)
}

private inline fun <reified T> JsonObject.decode(): T = json.decodeFromJsonElement(this)

private fun event(name: String, body: JsonElement?) = buildJsonObject {
  put("type", "event")
  put("event", name)
  body?.let { put("body", it) }
}

/** Queues events; trySend never blocks the caller's thread, and drops events once the run has ended. */
private class QueueClientProxy(private val outbox: SendChannel<JsonObject>) : DapClientProxy {
  override fun stopped(args: StoppedEventArguments) = send("stopped", json.encodeToJsonElement(args))
  override fun continued(args: ContinuedEventArguments) = send("continued", json.encodeToJsonElement(args))
  override fun terminated(args: TerminatedEventArguments) = send("terminated", json.encodeToJsonElement(args))
  override fun output(args: OutputEventArguments) = send("output", json.encodeToJsonElement(args))
  override fun invalidated(args: InvalidatedEventArguments) = send("invalidated", json.encodeToJsonElement(args))

  private fun send(name: String, body: JsonElement) {
    outbox.trySend(event(name, body))
  }
}

/** Returns null at the end of input, before a message starts. */
private suspend fun readMessage(input: ByteReadChannel): JsonObject? {
  var length = -1
  while (true) {
    val line = input.readUTF8Line() ?: return null
    if (line.isEmpty() && length >= 0) break
    val (name, value) = line.split(':', limit = 2).takeIf { it.size == 2 } ?: continue
    if (name.trim().equals("Content-Length", ignoreCase = true)) length = value.trim().toInt()
  }
  val bytes = ByteArray(length)
  input.readFully(bytes)
  return json.parseToJsonElement(bytes.decodeToString()).jsonObject
}

/** Numbers the messages in the order they are written. */
private suspend fun writeMessages(output: ByteWriteChannel, outbox: ReceiveChannel<JsonObject>) {
  var seq = 0
  try {
    for (message in outbox) {
      val bytes = json.encodeToString(JsonObject(mapOf("seq" to JsonPrimitive(++seq)) + message)).encodeToByteArray()
      output.writeFully("Content-Length: ${bytes.size}\r\n\r\n".encodeToByteArray() + bytes)
      output.flush()
    }
  } catch (e: Exception) {
    if (e is CancellationException) throw e
    log.log(Level.WARNING, "Cannot write to the DAP client", e)
  }
}
