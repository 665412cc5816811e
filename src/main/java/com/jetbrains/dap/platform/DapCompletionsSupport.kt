/*
 * Computes debugger console completions for a DAP completions request through the adapter's
 * completion support. It resolves the debug session from the suspend context and builds an
 * expression document inside a read action. The document is placed at the requested frame's source
 * position when that frame resolves. The completion support is then asked for items at the
 * request's cursor position.
 */
package com.jetbrains.dap.platform

import com.intellij.openapi.application.readAction
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.intellij.xdebugger.impl.rpc.models.XSuspendContextModel
import com.intellij.xdebugger.impl.rpc.models.findValue
import com.jetbrains.dap.platform.adapter.XDebuggerAdapter
import com.jetbrains.dap.protocol.CompletionItem
import com.jetbrains.dap.protocol.CompletionsArguments
import com.jetbrains.lsp.protocol.Position

class DapCompletionsSupport(
    private val adapter: XDebuggerAdapter,
    private val suspendContextModel: XSuspendContextModel
) {
    suspend fun computeCompletions(args: CompletionsArguments): List<CompletionItem> {
        // An adapter without completion support, or a session id that no longer resolves, yields
        // an empty list rather than an error.
        val completionsSupport = adapter.completionSupport ?: return listOf<CompletionItem>()
        val sessionId = suspendContextModel.session.id
        val session = sessionId.findValue() ?: return listOf<CompletionItem>()
        val project = session.project
        val editorsProvider = session.debugProcess.getEditorsProvider()

        // With no frame id, or one that does not resolve, sourcePosition stays null and the
        // document is created without a source position.
        val frameId = args.frameId?.fromDapId()
        val stackFrameModel = frameId?.findValue()
        val sourcePosition = stackFrameModel?.stackFrame?.sourcePosition

        val document =
            readAction {
                editorsProvider.createDocument(
                    project,
                    XExpressionImpl(args.text, adapter.getLanguage(), null, EvaluationMode.EXPRESSION),
                    sourcePosition,
                    EvaluationMode.EXPRESSION
                )
            }

        // A request without a line uses row 0; the column has no fallback and is always converted.
        val completionEditorPosition =
            Position(
                args.line?.toZeroBased() ?: 0,
                args.column.toZeroBased()
            )

        return completionsSupport.computeCompletions(project, document, completionEditorPosition)
    }
}
