package org.jetbrains.completion.full.line.local.services

import com.intellij.execution.process.OSProcessHandler
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.io.File

/**
 * An application service. create makes the server path absolute, so the process does not depend on
 * the working directory.
 */
@Service
class NativeProcessHandlerManager {
  /**
   * Starts the server file as a process with the given arguments; its output is read once the
   * handler's startNotify is called.
   */
  fun create(serverPath: File, parameters: List<String>): OSProcessHandler =
    OSProcessHandler(ProcessBuilder(listOf(serverPath.absolutePath) + parameters).start())

  companion object {
    fun getInstance(): NativeProcessHandlerManager = service()
  }
}
