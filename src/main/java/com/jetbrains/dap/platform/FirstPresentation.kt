/*
 * Suspends until the presentation flow emits and returns its first value; first throws
 * NoSuchElementException if the flow completes empty.
 */
package com.jetbrains.dap.platform

import com.intellij.platform.debugger.impl.rpc.XValueSerializedPresentation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

internal suspend fun Flow<XValueSerializedPresentation>.firstPresentation(): XValueSerializedPresentation =
    this.first()
