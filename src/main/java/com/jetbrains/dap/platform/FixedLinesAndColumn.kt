package com.jetbrains.dap.platform

/**
 * Marks code that reads the client's line and column bases, which are fixed once by initialize.
 */
@RequiresOptIn
annotation class FixedLinesAndColumn
