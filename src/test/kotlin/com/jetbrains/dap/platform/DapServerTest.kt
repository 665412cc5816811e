/*
 * End-to-end tests that run the start-debug command, connect a DapClient to the port it answers,
 * and check the server's replies against the sample program. Most tests follow one path:
 * initialize, set breakpoints, launch, wait for a stop, inspect, then continue or disconnect and
 * await the closed socket. Expected lines and values are the sample's own, counted from 1 as DAP
 * does unless initialize says otherwise.
 */
package com.jetbrains.dap.platform

import com.jetbrains.ls.api.features.LanguageServerExtension
import com.jetbrains.ls.api.features.dap.DapPluginsProvider
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.util.ServiceLoader
import java.util.concurrent.TimeUnit
import kotlin.jvm.optionals.getOrDefault
import kotlinx.serialization.json.jsonArray
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Each test drives the server as the host and an editor do: the start-debug command, then DAP over TCP. */
class DapServerTest {
  /**
   * Sent by the continue, step and pause requests; 0 is never a thread's number, since DapIdTable
   * numbers start at 1.
   */
  private val continueAll = """{"threadId":0}"""

  @Test
  fun `the configuration offers the start-debug command and the plugins, and the command serves one client`() {
    val piece = ServiceLoader.load(LanguageServerExtension::class.java).single().configuration
    assertEquals(listOf(xDebuggerModules, dapPlugin), piece.entries.filterIsInstance<DapPluginsProvider>().single().plugins)
    dapPlugin.modules.values.forEach { assertNotNull(javaClass.classLoader.getResource(it), it) }
    val port = startServer()
    DapClient(port).use {
      assertEquals("true", it.initialize()["success"].str)
      it.request("disconnect")
      it.awaitClosed()
    }
    // The listening socket closes once its one client is served.
    Thread.sleep(500)
    // The short sleep gives the server time to close the listener; a new connection to the same
    // port is then refused.
    assertThrows<ConnectException> { Socket("127.0.0.1", port) }
  }

  @Test
  fun `initialize reports the adapter's supports, sets the line base, and fails for an unknown adapter`() {
    DapClient().use { client ->
      val capabilities = client.initialize("""{"adapterID":"jvm","linesStartAt1":false}""")["body"]
      for (flag in listOf("supportsFunctionBreakpoints", "supportsHitConditionalBreakpoints", "supportsLogPoints", "supportsCompletionsRequest")) {
        assertEquals("true", capabilities[flag].str, flag)
      }
      assertEquals(listOf("caught", "uncaught"), capabilities["exceptionBreakpointFilters"].jsonArray.map { it["filter"].str })
      // Zero-based: the for line and its body (source lines 15 and 16) are 14 and 15.
      val locations = client.request("breakpointLocations", """{"source":{"path":"$SOURCE"},"line":13,"endLine":17}""")
      assertEquals(listOf(14, 15), locations["body"]["breakpoints"].jsonArray.map { it["line"].int })
    }
    DapClient().use { assertEquals("false", it.initialize("""{"adapterID":"none"}""")["success"].str) }
  }

  @Test
  fun `launch sends the program's output by category and terminated once it exits`() {
    DapClient().use { client ->
      client.initialize()
      assertEquals("true", client.launch()["success"].str)
      // No breakpoints are set, so the program runs to its end and the server closes the
      // connection.
      client.awaitClosed()
      // stdout holds total=17 (square(3) is 9, twice(4) is 8) and caught; the whole output is the
      // failure message.
      assertTrue("total=17 demo\ncaught\n" in client.output("stdout"), client.output())
      assertTrue("done\n" in client.output("stderr"), client.output())
      assertEquals(1, client.events.count { it["event"]?.str == "terminated" })
    }
  }

  @Test
  fun `attach debugs a JVM started with the JDWP agent, and without a port answers normally`() {
    val port = ServerSocket(0).use { it.localPort }
    val java = File(System.getProperty("java.home"), "bin/java").path
    // suspend=y holds the debuggee before main until a debugger attaches, so the breakpoint at 24,
    // sample.loop(), cannot be missed.
    val agent = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:$port"
    val debuggee = ProcessBuilder(java, agent, "-cp", CLASSES, "Sample").start()
    try {
      DapClient().use { client ->
        client.initialize()
        client.setBreakpoints("""[{"line":24}]""")
        assertEquals("true", client.request("attach", """{"port":$port}""")["success"].str)
        assertEquals(24, client.stoppedFrame()["line"].int)
        client.request("continue", continueAll)
        client.awaitClosed()
        assertTrue(debuggee.waitFor(10, TimeUnit.SECONDS))
      }
    } finally {
      debuggee.destroyForcibly()
    }
    DapClient().use {
      it.initialize()
      assertEquals("true", it.request("attach")["success"].str)
    }
  }

  @Test
  fun `breakpoints stop by line, condition, hit count, function and exception, log points print, and clearing runs through`() {
    DapClient().use { client ->
      client.initialize()
      // square is first called on main's total line, before any loop breakpoint can be hit.
      client.request("setFunctionBreakpoints", """{"breakpoints":[{"name":"square"}]}""")
      val verified = client.setBreakpoints("""[{"line":16,"hitCondition":"2"},{"line":14}]""").jsonArray.map { it["verified"].str }
      assertEquals(listOf("true", "false"), verified)
      // The caught filter makes the exception thrown and caught in main stop the program.
      client.request("setExceptionBreakpoints", """{"filters":["caught"]}""")
      client.launch()
      assertTrue(client.stoppedFrame()["name"].str.startsWith("square"))
      client.request("continue", continueAll)
      // hitCondition 2 stops on the second pass through the loop body, where i is 1.
      assertEquals("1", client.evaluate("i", client.stoppedFrame())["result"].str)
      client.setBreakpoints("[]")
      client.request("continue", continueAll)
      // With line breakpoints cleared, the next stop is the throw at 28, for the caught-exception
      // filter.
      assertEquals(28, client.stoppedFrame()["line"].int)
      client.request("continue", continueAll)
      client.awaitClosed()
    }
    DapClient().use { client ->
      client.initialize()
      // The condition stops only where i is 3; the log point on twice's return prints x each time
      // instead of stopping.
      client.setBreakpoints("""[{"line":16,"condition":"i == 3"},{"line":7,"logMessage":"x={x}"}]""")
      client.launch()
      val frame = client.stoppedFrame()
      assertEquals(16, frame["line"].int)
      assertEquals("3", client.evaluate("i", frame)["result"].str)
      val locations = client.request("breakpointLocations", """{"source":{"path":"$SOURCE"},"line":14,"endLine":18}""")
      assertEquals(listOf(15, 16), locations["body"]["breakpoints"].jsonArray.map { it["line"].int })
      client.request("continue", continueAll)
      client.awaitClosed()
      // twice runs first with 4 from main, then with 0 to 4 from the loop, giving six lines. The
      // one stop at i == 3 was already taken out of events by stoppedFrame, so the count below
      // sees only unexpected stops.
      assertTrue("x=4\nx=0\nx=1\nx=2\nx=3\nx=4\n" in client.output(), client.output())
      // The log point and the condition's other hits did not stop.
      assertEquals(0, client.events.count { it["event"]?.str == "stopped" })
    }
  }

  @Test
  fun `a stop shows its thread, pages its frames, and lists locals, nested objects and nothing for an unknown reference`() {
    DapClient().use { client ->
      client.initialize()
      // The first hit of twice's return comes from twice(4) in main, so the stack is twice at 7
      // over main at 23.
      client.setBreakpoints("""[{"line":7}]""")
      client.launch()
      val threadId = client.event("stopped")["body"]["threadId"].int
      val threads = client.request("threads")["body"]["threads"].jsonArray
      assertEquals("main", threads.single { it["id"].int == threadId }["name"].str)
      val frames = client.request("stackTrace", """{"threadId":$threadId}""")["body"]["stackFrames"]
      assertEquals(listOf(7, 23), frames.jsonArray.map { it["line"].int })
      assertEquals("Sample.java", frames[0]["source"]["name"].str)
      val page = client.request("stackTrace", """{"threadId":$threadId,"startFrame":1,"levels":1}""")["body"]
      assertEquals(listOf(23), page["stackFrames"].jsonArray.map { it["line"].int })
      assertEquals(2, page["totalFrames"].int)
      val locals = client.variables(client.scope(frames[0]))
      assertEquals("4", locals.getValue("x")["value"].str)
      // this has a variablesReference of its own; its fields include value 7 and the array items,
      // whose [1] is 2.
      val fields = client.variables(locals.getValue("this")["variablesReference"].int)
      assertEquals("7", fields.getValue("value")["value"].str)
      assertEquals("2", client.variables(fields.getValue("items")["variablesReference"].int).getValue("[1]")["value"].str)
      // 99999 was never handed out, so the listing is empty rather than an error.
      assertTrue(client.variables(99999).isEmpty())
      client.request("disconnect")
    }
  }

  @Test
  fun `evaluate answers for hover, watch and repl, reports errors, needs a frame, and runs an expression once per frame`() {
    DapClient().use { client ->
      client.initialize()
      client.setBreakpoints("""[{"line":24}]""")
      client.launch()
      val frame = client.stoppedFrame()
      assertEquals("\"demo\"", client.evaluate("name", frame, "hover")["result"].str)
      assertEquals("7", client.evaluate("sample.value", frame, "watch")["result"].str)
      assertEquals("17", client.evaluate("total", frame)["result"].str)
      assertTrue(client.evaluate("total + 1", frame)["result"].str.startsWith("Cannot evaluate"))
      assertEquals("Evaluation is supported for stack frames only", client.evaluate("total", null)["result"].str)
      // After total is set to 5, asking for total again in the same frame still answers the first
      // result, 17, while the new expression total == 5 shows the change.
      client.request("setVariable", """{"variablesReference":${client.scope(frame)},"name":"total","value":"5"}""")
      assertEquals("17", client.evaluate("total", frame)["result"].str)
      assertEquals("true", client.evaluate("total == 5", frame)["result"].str)
      client.request("disconnect")
    }
  }

  @Test
  fun `setVariable changes a local and invalidates variables, and fails with no pause`() {
    DapClient().use { client ->
      client.initialize()
      assertEquals("false", client.request("setVariable", """{"variablesReference":1,"name":"total","value":"5"}""")["success"].str)
      client.setBreakpoints("""[{"line":25}]""")
      client.launch()
      val scope = client.scope(client.stoppedFrame())
      client.variables(scope)
      // The listing's own invalidations pass first.
      Thread.sleep(500)
      // drain and then clear leave events holding only what the setVariable below causes.
      client.drain()
      client.events.clear()
      assertEquals("5", client.request("setVariable", """{"variablesReference":$scope,"name":"total","value":"5"}""")["body"]["value"].str)
      assertEquals("5", client.variables(scope).getValue("total")["value"].str)
      // The change is announced as an invalidated event for the variables area.
      assertEquals("variables", client.event("invalidated")["body"]["areas"][0].str)
      client.request("continue", continueAll)
      client.awaitClosed()
      assertTrue("total=5 demo" in client.output(), client.output())
    }
  }

  @Test
  fun `continue, next, stepIn, stepOut and pause`() {
    DapClient().use { client ->
      client.initialize()
      client.setBreakpoints("""[{"line":23}]""")
      // The wait argument keeps the sample sleeping after main's work, so it is still alive to
      // pause.
      client.launch("""["wait"]""")
      assertEquals(23, client.stoppedFrame()["line"].int)
      client.request("stepIn", continueAll)
      assertEquals(11, client.stoppedFrame()["line"].int)
      client.request("stepOut", continueAll)
      // stepOut returns to the total line, since twice(4) on it has not run yet.
      assertEquals(23, client.stoppedFrame()["line"].int)
      client.request("next", continueAll)
      assertEquals(24, client.stoppedFrame()["line"].int)
      client.events.clear()
      assertEquals("true", client.request("continue", continueAll)["body"]["allThreadsContinued"].str)
      client.event("continued")
      // The main thread is then inside Thread.sleep in the wait loop, so pause stops there.
      client.request("pause", continueAll)
      assertTrue(client.stoppedFrame()["name"].str.startsWith("sleep"))
      client.request("disconnect")
    }
  }

  @Test
  fun `stepInTargets and stepIn with a target, completions, and restartFrame`() {
    DapClient().use { client ->
      client.initialize()
      client.setBreakpoints("""[{"line":23}]""")
      client.launch()
      val frame = client.stoppedFrame()
      val targets = client.request("stepInTargets", """{"frameId":${frame["id"].int}}""")["body"]["targets"].jsonArray
      // Targets come in call order; twice starts at column 36 of the total line, counted from 1.
      assertEquals(listOf("square", "twice"), targets.map { it["label"].str })
      assertEquals(listOf(23, 36), listOf(targets[1]["line"].int, targets[1]["column"].int))
      // Column 3 is just past sa, so only the local sample matches.
      val completions = client.request("completions", """{"frameId":${frame["id"].int},"text":"sa","column":3}""")
      assertEquals(listOf("sample"), completions["body"]["targets"].jsonArray.map { it["label"].str })
      client.request("stepIn", """{"threadId":0,"targetId":${targets[1]["id"].int}}""")
      assertTrue(client.stoppedFrame()["name"].str.startsWith("twice"))
      // hitCondition 3 stops on the third pass, with i at 2.
      client.setBreakpoints("""[{"line":16,"hitCondition":"3"}]""")
      client.request("continue", continueAll)
      val inLoop = client.stoppedFrame()
      assertTrue("i" in client.variables(client.scope(inLoop)))
      // Restarting the loop frame stops again at its first line, the for at 15, before i exists.
      client.request("restartFrame", """{"frameId":${inLoop["id"].int}}""")
      val restarted = client.stoppedFrame()
      assertEquals(15, restarted["line"].int)
      assertFalse("i" in client.variables(client.scope(restarted)))
      client.request("disconnect")
    }
  }

  @Test
  fun `disconnect ends a launched debuggee unless told not to, terminate ends it, and each sends terminated once`() {
    // Alive child processes of this JVM whose command line names Sample, that is, the launched
    // debuggees.
    fun debuggees() = ProcessHandle.current().children().filter { it.isAlive && "Sample" in it.info().commandLine().getOrDefault("") }.toList()
    // Each case launches a waiting debuggee; only disconnect with terminateDebuggee false leaves
    // it running.
    for (request in listOf("disconnect" to "{}", "disconnect" to """{"terminateDebuggee":false}""", "terminate" to "{}")) {
      DapClient().use { client ->
        client.initialize()
        client.launch("""["wait"]""")
        assertEquals("true", client.request(request.first, request.second)["success"].str)
        client.awaitClosed()
        assertEquals(1, client.events.count { it["event"]?.str == "terminated" })
      }
      val left = debuggees()
      assertEquals(if ("false" in request.second) 1 else 0, left.size, request.toString())
      left.forEach { it.destroyForcibly() }
    }
  }
}
