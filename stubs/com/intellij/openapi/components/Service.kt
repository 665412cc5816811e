// Stand-in for the host platform: application services, one instance per class.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap

annotation class Service

val services = ConcurrentHashMap<Class<*>, Any>()

inline fun <reified T : Any> service(): T =
  services.computeIfAbsent(T::class.java) { it.getDeclaredConstructor().apply { isAccessible = true }.newInstance() } as T
