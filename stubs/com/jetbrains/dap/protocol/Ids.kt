// Stand-in for the DAP library's id types: each is a plain integer on the wire.
package com.jetbrains.dap.protocol

import kotlinx.serialization.Serializable

@Serializable @JvmInline value class DapLine(val value: Int)

@Serializable @JvmInline value class DapColumn(val value: Int)

@Serializable @JvmInline value class ThreadId(val value: Int)

@Serializable @JvmInline value class StackFrameId(val value: Int)

@Serializable @JvmInline value class VariablesReference(val value: Int)

@Serializable @JvmInline value class DapId(val value: Int)
