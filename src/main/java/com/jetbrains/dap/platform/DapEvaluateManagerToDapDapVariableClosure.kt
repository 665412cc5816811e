package com.jetbrains.dap.platform

import com.intellij.platform.debugger.impl.rpc.XValueSerializedPresentation
import kotlinx.coroutines.flow.Flow

/**
 * Answers without waiting for the presentation to settle, so later changes reach the client only
 * through invalidation.
 */
internal class DapEvaluateManagerToDapDapVariableClosure :
  suspend (Flow<XValueSerializedPresentation>) -> XValueSerializedPresentation {
  /**
   * Watch and variables results are refreshed through invalidation, so the first presentation will do.
   */
  override suspend fun invoke(presentations: Flow<XValueSerializedPresentation>): XValueSerializedPresentation =
    presentations.firstPresentation()
}
