// Stand-in for the host platform: read actions and the event-dispatch thread.
package com.intellij.openapi.application

import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

/** No write actions exist here, so a read action just runs the block. */
suspend fun <T> readAction(action: () -> T): T = action()

private val edt = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = edt
