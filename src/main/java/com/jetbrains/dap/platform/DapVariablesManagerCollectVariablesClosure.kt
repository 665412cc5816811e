/*
 * Gathers the children reported by an event flow into a shared result list and signals the waiting
 * side through a deferred. AddChildren batches are appended in arrival order. The last batch, a
 * too-many-children event or an error message completes the deferred. Only the last batch and the
 * error also cancel the local supervisor scope, which ends collection.
 */
package com.jetbrains.dap.platform

import com.intellij.platform.debugger.impl.rpc.XValueComputeChildrenEvent
import com.intellij.xdebugger.impl.rpc.models.BackendXValueModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.supervisorScope

internal class DapVariablesManagerCollectVariablesClosure(
    private val flow: Flow<XValueComputeChildrenEvent>,
    private val result: MutableList<XValueSimpleDto>,
    private val completed: CompletableDeferred<Unit>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(callerScope: CoroutineScope) {
        supervisorScope {
            val scope = this
            flow.collect { value ->
                when (value) {
                    is XValueComputeChildrenEvent.AddChildren -> {
                        // Names and children are paired by position, so any surplus on the longer
                        // list is dropped. A child whose model is no longer found by id is
                        // skipped, leaving the result shorter.
                        val children = value.names.zip(value.children).mapNotNull { (name, childDto) ->
                            BackendXValueModel.findById(childDto.id)
                                ?.let { XValueSimpleDto(name, it) }
                        }
                        result += children
                        if (value.isLast) {
                            completed.complete(Unit)
                            // Stops collecting the flow once the last batch has arrived.
                            scope.cancel()
                        }
                    }
                    is XValueComputeChildrenEvent.TooManyChildren -> {
                        // This completes the deferred but does not cancel the scope, so collection
                        // continues.
                        completed.complete(Unit)
                    }
                    is XValueComputeChildrenEvent.SetErrorMessage -> {
                        // The deferred is completed before the cancel so the waiting side is
                        // released even though collection stops here.
                        completed.complete(Unit)
                        scope.cancel()
                    }
                    else -> {}
                }
            }
        }
    }
}
