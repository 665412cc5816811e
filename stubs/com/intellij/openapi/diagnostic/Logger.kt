// Stand-in for the host platform: loggers, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.lang.invoke.MethodHandles
import java.util.logging.Level

class Logger(private val logger: java.util.logging.Logger) {
  fun info(message: String) = logger.info(message)
  fun trace(message: String) = logger.finest(message)
  fun error(message: String, t: Throwable? = null) = logger.log(Level.SEVERE, message, t)

  companion object {
    fun getInstance(category: Class<*>) = Logger(java.util.logging.Logger.getLogger(category.name))
  }
}

inline fun <reified T> logger(): Logger = Logger.getInstance(T::class.java)

/** Inlined, so the lookup names the calling file's class. */
@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
