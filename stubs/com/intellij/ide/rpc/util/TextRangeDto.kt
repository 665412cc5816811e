// Stand-in for the host platform: a text range as DTOs carry it.
package com.intellij.ide.rpc.util

import com.intellij.openapi.util.TextRange

data class TextRangeDto(val startOffset: Int, val endOffset: Int)

fun TextRange.rpcId() = TextRangeDto(startOffset, endOffset)

fun TextRangeDto.textRange() = TextRange(startOffset, endOffset)
