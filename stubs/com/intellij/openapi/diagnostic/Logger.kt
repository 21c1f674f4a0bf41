// Stand-in for the IDE platform (the host program): log lines go to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun info(message: String) = System.err.println("INFO [$category] $message")

  fun warn(message: String) = System.err.println("WARN [$category] $message")
}

inline fun <reified T : Any> logger(): Logger = Logger(T::class.java.simpleName)
