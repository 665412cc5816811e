/*
 * After a variable is updated, takes only the first serialized presentation from the flow,
 * suspending until it arrives and throwing if the flow completes empty.
 */
package com.jetbrains.dap.platform

import com.intellij.platform.debugger.impl.rpc.XValueSerializedPresentation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

internal class DapVariablesManagerSetVariableUpdatedVariableClosure :
    suspend (Flow<XValueSerializedPresentation>) -> XValueSerializedPresentation {
    override suspend fun invoke(presentations: Flow<XValueSerializedPresentation>): XValueSerializedPresentation = presentations.first()
}
