package org.jetbrains.completion.full.line.local.services.helpers

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.completion.full.line.LocalInferenceParameters
import org.jetbrains.completion.full.line.LocalModelDescriptor
import java.io.File

class ServerStartInfo(val port: Int)

/**
 * Waits for the line in which the server announces its port on standard output.
 */
class ControlMessagesListener : ProcessListener {
  /**
   * Completes once; later port lines are ignored, since completing a finished deferred does
   * nothing.
   */
  val startInfo = CompletableDeferred<ServerStartInfo>()

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    if (outputType != ProcessOutputTypes.STDOUT) return
    // The whole trimmed text must match, so a port announced mid-line is not taken.
    PORT_MESSAGE.matchEntire(event.text.trim())?.let { startInfo.complete(ServerStartInfo(it.groupValues[1].toInt())) }
  }

  companion object {
    val PORT_MESSAGE = Regex("Server started on port (\\d+)")
  }
}

/**
 * Suspends until the port line arrives, with no time limit of its own.
 */
suspend fun serverStartInfo(listener: ControlMessagesListener): ServerStartInfo = listener.startInfo.await()

/**
 * Passes the usage events that the server prints (lines starting with `fus:`) on to the log, with
 * the model they are about.
 */
class ReportToFusMessageListener(private val descriptor: LocalModelDescriptor) : ProcessListener {
  // Every output type is checked, standard output and error alike.
  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    if (event.text.startsWith(FUS_PREFIX)) {
      logger<ReportToFusMessageListener>().info("${descriptor.name} ${descriptor.version}: ${event.text.removePrefix(FUS_PREFIX).trim()}")
    }
  }

  companion object {
    const val FUS_PREFIX = "fus:"
  }
}

/**
 * The server's command line: the model to load, its context size, the threads to use, and port 0
 * so that the server takes a free port and announces it.
 */
fun chooseParameters(modelPath: File, descriptor: LocalModelDescriptor, parameters: LocalInferenceParameters): List<String> = listOf(
  "--model", modelPath.absolutePath,
  "--max-context-size", descriptor.maxContextSize.toString(),
  "--threads", parameters.threads.toString(),
  "--port", "0",
)
