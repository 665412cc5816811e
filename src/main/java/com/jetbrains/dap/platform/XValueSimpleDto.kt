package com.jetbrains.dap.platform

import com.intellij.xdebugger.impl.rpc.models.BackendXValueModel

/**
 * Pairs a value name with its backend model; data class gives value equality.
 */
data class XValueSimpleDto(val name: String, val model: BackendXValueModel)
