/*
 * Coalesces requests to refresh debugger areas into throttled DAP invalidated events for the
 * client. Each area has its own shared flow and a coroutine in the given scope that collects it
 * with a 200 ms throttle and sends an event naming only that area, so bursts in one area do not
 * hold back another.
 */
package com.jetbrains.dap.platform

import com.intellij.platform.util.coroutines.flow.throttle
import com.jetbrains.dap.protocol.DapClientProxy
import com.jetbrains.dap.protocol.InvalidatedAreas
import com.jetbrains.dap.protocol.InvalidatedEventArguments
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class DapClientInvalidationManager(
    scope: CoroutineScope,
    private val clientProxy: DapClientProxy
) {
    /**
     * The one-slot buffer keeps tryEmit from suspending; when the slot is already full, a further
     * request is dropped because the pending one already triggers an event.
     */
    private val flows: Map<InvalidatedAreas, MutableSharedFlow<Unit>> =
        InvalidatedAreas.entries.associateWith { MutableSharedFlow(extraBufferCapacity = 1) }

    init {
        flows.forEach { (area, flow) ->
            scope.launch {
                flow
                    .throttle(INVALIDATION_THROTTLE_MS)
                    .collect {
                        clientProxy.invalidated(
                            InvalidatedEventArguments(
                                areas = listOf(area)
                            )
                        )
                    }
            }
        }
    }

    fun invalidate(area: InvalidatedAreas) {
        flows[area]?.tryEmit(Unit)
    }
}

private const val INVALIDATION_THROTTLE_MS = 200L
