// Stand-in for the host platform: a file as DTOs carry it.
package com.intellij.ide.vfs

import com.intellij.openapi.vfs.VirtualFile

data class VirtualFileId(val path: String)

fun VirtualFile.rpcId() = VirtualFileId(path)

/**
 * This is never null here, even for a missing file; the platform gives null then.
 */
fun VirtualFileId.virtualFile(): VirtualFile? = VirtualFile(path)
