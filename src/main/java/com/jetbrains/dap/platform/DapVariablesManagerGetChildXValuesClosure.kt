/*
 * Collects a container's children through the manager, then watches each child's presentation so
 * that any change invalidates the variables area.
 */
package com.jetbrains.dap.platform

import com.intellij.platform.debugger.impl.rpc.XContainerId
import com.jetbrains.dap.protocol.InvalidatedAreas
import kotlinx.coroutines.CoroutineScope

internal class DapVariablesManagerGetChildXValuesClosure(
    private val manager: DapVariablesManager,
    private val id: XContainerId?,
) : suspend (CoroutineScope) -> List<XValueSimpleDto> {
    override suspend fun invoke(scope: CoroutineScope): List<XValueSimpleDto> {
        // The id must be non-null; a null id throws here before any collection starts.
        val children = manager.collectChildren(id!!, scope)
        with(manager) { children.subscribeOnPresentationChange {
            manager.invalidationManager.invalidate(InvalidatedAreas.Variables)
        } }
        return children
    }
}
