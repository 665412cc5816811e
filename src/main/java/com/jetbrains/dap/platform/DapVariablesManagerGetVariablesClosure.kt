/*
 * Resolves a flow of serialized presentations to its first emitted value, suspending until one
 * arrives and failing if the flow ends empty.
 */
package com.jetbrains.dap.platform

import com.intellij.platform.debugger.impl.rpc.XValueSerializedPresentation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

internal class DapVariablesManagerGetVariablesClosure :
    suspend (Flow<XValueSerializedPresentation>) -> XValueSerializedPresentation {
    override suspend fun invoke(presentations: Flow<XValueSerializedPresentation>): XValueSerializedPresentation = presentations.first()
}
