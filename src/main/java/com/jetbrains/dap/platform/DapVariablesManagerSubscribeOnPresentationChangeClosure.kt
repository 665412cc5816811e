/*
 * Runs a callback whenever a value's presentation flow emits, suspending until that flow ends or
 * the caller is cancelled.
 */
package com.jetbrains.dap.platform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class DapVariablesManagerSubscribeOnPresentationChangeClosure(
    private val xValue: XValueSimpleDto,
    private val onChange: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // collectLatest cancels a still-running callback when a newer presentation arrives.
        xValue.model.presentation.collectLatest {
            onChange()
        }
    }
}
