// Stand-in for the host platform: flow throttling.
package com.intellij.platform.util.coroutines.flow

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/** The first value at once, then at most one value, the latest, per window of [timeMs]. */
fun <T> Flow<T>.throttle(timeMs: Long): Flow<T> = channelFlow {
  val latest = Channel<T>(Channel.CONFLATED)
  launch { this@throttle.collect { latest.send(it) }; latest.close() }
  try {
    while (true) {
      send(latest.receive())
      delay(timeMs)
    }
  } catch (_: ClosedReceiveChannelException) {
  }
}
