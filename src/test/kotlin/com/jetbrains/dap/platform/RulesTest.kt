/*
 * Unit tests for rules the end-to-end tests reach only indirectly: converting lines and columns
 * between the client's bases and a document, grouping invalidated events per area in time windows,
 * and waiting for a hover presentation to settle. A hand-made DapClientProxy records each
 * invalidated area in a shared list. The async tests build their managers on their own
 * Dispatchers.Default scope and cancel it at the end.
 */
package com.jetbrains.dap.platform

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.platform.debugger.impl.rpc.XValueSerializedPresentation
import com.jetbrains.dap.protocol.ContinuedEventArguments
import com.jetbrains.dap.protocol.DapClientProxy
import com.jetbrains.dap.protocol.DapColumn
import com.jetbrains.dap.protocol.DapLine
import com.jetbrains.dap.protocol.InvalidatedAreas
import com.jetbrains.dap.protocol.InvalidatedEventArguments
import com.jetbrains.dap.protocol.OutputEventArguments
import com.jetbrains.dap.protocol.StoppedEventArguments
import com.jetbrains.dap.protocol.TerminatedEventArguments
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The rules the requests rest on, where a fault would hide behind the end-to-end tests. */
class RulesTest {
  /**
   * The manager gets a Dispatchers.Default scope while the test reads from its own thread, so the
   * list is synchronized.
   */
  private val invalidated = Collections.synchronizedList(mutableListOf<InvalidatedAreas>())
  private val proxy = object : DapClientProxy {
    override fun stopped(args: StoppedEventArguments) {}
    override fun continued(args: ContinuedEventArguments) {}
    override fun terminated(args: TerminatedEventArguments) {}
    override fun output(args: OutputEventArguments) {}
    override fun invalidated(args: InvalidatedEventArguments) {
      invalidated += args.areas!!
    }
  }

  @Test
  fun `index conversion follows the client's bases, and a text range converts line by line`() {
    val document = Document("ab\ncdef\ng")
    // From "b" on the first line to "f" on the second.
    val range = TextRange(1, 6)
    initializeDapIndexesConversion(linesStartAt1 = false, columnsStartAt1 = false)
    assertEquals(listOf(4, 3), listOf(DapLine(4).toZeroBased(), DapColumn(3).toZeroBased()))
    assertEquals(DapLine(4), 4.asDapLine())
    assertEquals(DapTextRange(DapLine(0), DapColumn(1), DapLine(1), DapColumn(3)), range.toDapTextRange(document))
    initializeDapIndexesConversion(null, null)
    assertEquals(listOf(3, 2), listOf(DapLine(4).toZeroBased(), DapColumn(3).toZeroBased()))
    assertEquals(DapLine(5), 4.asDapLine())
    assertEquals(DapTextRange(DapLine(1), DapColumn(2), DapLine(2), DapColumn(4)), range.toDapTextRange(document))
  }

  @Test
  fun `invalidation sends one event per area per window, each area on its own`() = runBlocking {
    val scope = CoroutineScope(Dispatchers.Default)
    val manager = DapClientInvalidationManager(scope, proxy)
    delay(100)
    manager.invalidate(InvalidatedAreas.Variables)
    delay(20)
    repeat(3) { manager.invalidate(InvalidatedAreas.Variables) }
    manager.invalidate(InvalidatedAreas.Stacks)
    // Within the first window: the stacks event came, the further variables ones wait.
    delay(100)
    assertEquals(listOf(InvalidatedAreas.Variables, InvalidatedAreas.Stacks), invalidated.toList())
    delay(300)
    // The three held Variables requests arrive as a single event once their window ends.
    assertEquals(listOf(InvalidatedAreas.Variables, InvalidatedAreas.Stacks, InvalidatedAreas.Variables), invalidated.toList())
    scope.cancel()
  }

  @Test
  fun `hover waits until the presentation stops changing`() = runBlocking {
    val scope = CoroutineScope(Dispatchers.Default)
    val presentations = flow {
      for (text in listOf("1", "2", "3")) {
        // Each presentation is followed 120 ms later by the next, and then the flow never ends.
        emit(XValueSerializedPresentation(text, null, false))
        delay(120)
      }
      awaitCancellation()
    }
    val last = AtomicReference<XValueSerializedPresentation?>()
    // The closure writes the settled presentation into last. It returns although the flow never
    // completes, so the wait ends once the value stops changing, not when the flow ends.
    coroutineScope(DapEvaluateManagerAwaitPresentationDoesntChangeClosure(presentations, last, DapEvaluateManager(scope, DapClientInvalidationManager(scope, proxy))))
    assertEquals("3", last.get()?.value)
    scope.cancel()
  }
}
