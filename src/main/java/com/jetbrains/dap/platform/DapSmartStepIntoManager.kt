/*
 * Translates smart step-into targets between the IDE debugger session API and DAP: targets
 * computed for the suspended session become StepInTarget values, and a DAP target id is converted
 * back so the session can step into it.
 */
package com.jetbrains.dap.platform

import com.intellij.ide.rpc.util.textRange
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.findDocument
import com.intellij.platform.debugger.impl.rpc.XDebugSessionApi
import com.intellij.platform.debugger.impl.rpc.XSmartStepIntoTargetDto
import com.intellij.xdebugger.impl.rpc.models.XSuspendContextModel
import com.jetbrains.dap.protocol.DapId
import com.jetbrains.dap.protocol.StepInTarget

internal class DapSmartStepIntoManager(private val suspendContextModel: XSuspendContextModel) {
    suspend fun computeStepInTargets(): List<StepInTarget> {
        val sessionId = suspendContextModel.session.id
        val xTargets = XDebugSessionApi.getInstance().computeSmartStepTargets(sessionId) ?: return emptyList()

        // The document lookup runs in a read action; a missing current position, file or document
        // leaves it null, so every target then omits its source range.
        val document = readAction {
            suspendContextModel.session.currentPosition?.file?.findDocument()
        }

        return xTargets.map { xTarget -> xTarget.toStepInTarget(document) }
    }

    private fun XSmartStepIntoTargetDto.toStepInTarget(document: Document?): StepInTarget {
        val textRangeDto = textRange
        // Mapping offsets to DAP lines and columns needs both the document and the target's range;
        // without either, only the id and text are sent.
        return if (document != null && textRangeDto != null) {
            val dapRange = textRangeDto.textRange().toDapTextRange(document)
            StepInTarget(dapId(id), text, dapRange.line, dapRange.column, dapRange.endLine, dapRange.endColumn)
        } else {
            StepInTarget(dapId(id), text)
        }
    }

    suspend fun smartStepInto(targetId: DapId) {
        XDebugSessionApi.getInstance().smartStepInto(fromDapId(targetId))
    }
}
