/*
 * A blocking DAP client for the tests, plus helpers that compile the sample and start the server
 * through the host's start-debug command. A daemon thread parses Content-Length framed messages
 * into a queue. request, event, awaitClosed and drain take from that queue on the test's thread
 * and keep whatever they are not waiting for in events, which only that thread touches.
 */
package com.jetbrains.dap.platform

import com.intellij.openapi.project.Project
import com.jetbrains.ls.api.core.LSServer
import com.jetbrains.ls.api.features.LanguageServerExtension
import com.jetbrains.ls.api.features.commands.LSCommandDescriptorProvider
import java.io.DataInputStream
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.util.ServiceLoader
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.tools.ToolProvider
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The test data's project folder and its one debuggee, compiled with -g once. */
val DATA: File = File("src/test/data").absoluteFile
val SOURCE = File(DATA, "Sample.java").path
/**
 * Compiled lazily, once per JVM, into a fresh temp folder; -g keeps local variable names, which
 * the variables and evaluate tests read.
 */
val CLASSES: String by lazy {
  Files.createTempDirectory("sample").toString().also { ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", it, SOURCE) }
}

/** Runs the start-debug command the way the host does, and answers its port. */
fun startServer(): Int {
  // single() fails unless exactly one command is offered across all registered extensions.
  val command = ServiceLoader.load(LanguageServerExtension::class.java).flatMap { it.configuration.entries }
    .filterIsInstance<LSCommandDescriptorProvider>().flatMap { it.commandDescriptors }.single()
  // The executor answers Object; for start-debug it is the port the server listens on.
  return runBlocking { command.executor(LSServer(Project(DATA.path)), CoroutineScope(Dispatchers.Default)) as Int }
}

/**
 * These throw on a missing key or index. A JsonObject receiver uses Map.get instead, which answers
 * null, and request and isEvent rely on that.
 */
operator fun JsonElement.get(key: String): JsonElement = jsonObject.getValue(key)
operator fun JsonElement.get(index: Int): JsonElement = jsonArray[index]
val JsonElement.str: String get() = jsonPrimitive.content
val JsonElement.int: Int get() = jsonPrimitive.int

/** A DAP client: a request waits for its response; events are kept until a test asks for them. */
class DapClient(port: Int = startServer()) : AutoCloseable {
  private val socket = Socket("127.0.0.1", port)
  private val messages = LinkedBlockingQueue<JsonObject>()
  val events = mutableListOf<JsonObject>()
  private var seq = 0

  init {
    thread(isDaemon = true) {
      val input = DataInputStream(socket.getInputStream().buffered())
      runCatching {
        while (true) {
          // A header such as "Content-Length: 120" gives 120. The second readLine takes the blank
          // line that ends the header, so exactly one header line is expected.
          @Suppress("DEPRECATION") val length = input.readLine().substringAfter(":").trim().toInt()
          @Suppress("DEPRECATION") input.readLine()
          messages.put(Json.parseToJsonElement(String(ByteArray(length).also(input::readFully))).jsonObject)
        }
      }
      // Reached when reading fails, as when the server closes the socket, so waiters see the end
      // instead of timing out.
      messages.put(CLOSED)
    }
  }

  fun request(command: String, arguments: String = "{}"): JsonElement {
    // seq goes up before sending, so the first request is 1 and its response is matched by that
    // number below.
    val bytes = """{"seq":${++seq},"type":"request","command":"$command","arguments":$arguments}""".toByteArray()
    socket.getOutputStream().write("Content-Length: ${bytes.size}\r\n\r\n".toByteArray() + bytes)
    while (true) {
      val message = next()
      // Anything else, events included, is kept rather than lost.
      if (message["type"]?.str == "response" && message["request_seq"]?.int == seq) return message
      events += message
    }
  }

  /** The first event of that name not asked for yet, waiting for it if it has not come. */
  fun event(name: String): JsonElement {
    events.firstOrNull { it.isEvent(name) }?.let { events.remove(it); return it }
    while (true) next().let { if (it.isEvent(name)) return it else events += it }
  }

  /** Waits until the server closes the connection, keeping the events that came before. */
  fun awaitClosed() {
    // Compared by identity, so only the reader's sentinel ends the wait, not an empty object from
    // the server.
    while (true) next().let { if (it === CLOSED) return else events += it }
  }

  /** Moves what the server has sent so far into [events]. */
  fun drain() {
    while (true) events += messages.poll() ?: return
  }

  /**
   * Joins the output text of all kept output events in arrival order, optionally only those of one
   * category such as stdout.
   */
  fun output(category: String? = null): String = events.filter { it.isEvent("output") }.map { it.getValue("body") }
    .filter { category == null || it["category"].str == category }.joinToString("") { it["output"].str }

  private fun JsonObject.isEvent(name: String) = this["type"]?.str == "event" && this["event"]?.str == name

  /**
   * Any wait for a message fails after 30 seconds of silence.
   */
  private fun next() = messages.poll(30, TimeUnit.SECONDS) ?: error("No message from the server in time")

  override fun close() = socket.close()

  // Steps that most tests share.
  fun initialize(arguments: String = """{"adapterID":"jvm"}""") = request("initialize", arguments)

  /**
   * Backslashes in a Windows class path are doubled so the JSON string stays valid.
   */
  fun launch(programArgs: String = "[]") = request("launch", """{"mainClass":"Sample","classPath":"${CLASSES.replace("\\", "\\\\")}","args":$programArgs}""")

  fun setBreakpoints(breakpoints: String) = request("setBreakpoints", """{"source":{"path":"$SOURCE"},"breakpoints":$breakpoints}""")["body"]["breakpoints"]

  /** Waits for the next stop and answers the stopped thread's top frame. */
  fun stoppedFrame(): JsonElement {
    val threadId = event("stopped")["body"]["threadId"].int
    return request("stackTrace", """{"threadId":$threadId,"levels":1}""")["body"]["stackFrames"][0]
  }

  fun variables(reference: Int): Map<String, JsonElement> =
    request("variables", """{"variablesReference":$reference}""")["body"]["variables"].jsonArray.associateBy { it["name"].str }

  fun scope(frame: JsonElement): Int = request("scopes", """{"frameId":${frame["id"].int}}""")["body"]["scopes"][0]["variablesReference"].int

  /**
   * With no frame, the frameId field is left out entirely.
   */
  fun evaluate(expression: String, frame: JsonElement?, context: String = "repl") =
    request("evaluate", """{"expression":"$expression","context":"$context"${frame?.let { ""","frameId":${it["id"].int}""" } ?: ""}}""")["body"]

  companion object {
    private val CLOSED = JsonObject(emptyMap())
  }
}
