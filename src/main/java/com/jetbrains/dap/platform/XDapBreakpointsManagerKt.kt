package com.jetbrains.dap.platform

import com.intellij.openapi.diagnostic.Logger

/**
 * Log output from this file goes under the XDapBreakpointsManager category.
 */
private val logger = Logger.getInstance(XDapBreakpointsManager::class.java)
