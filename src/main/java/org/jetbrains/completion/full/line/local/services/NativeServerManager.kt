/*
 * Keeps a list of the native inference server connections made through launch, so that each can be
 * checked and shut down. launch creates a connection and records it. isAlive returns false for any
 * connection not in the list, and shuts down and removes a listed one that reports it is no longer
 * alive. Disposing the service shuts down every listed connection and empties the list.
 */
package org.jetbrains.completion.full.line.local.services

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import org.jetbrains.completion.full.line.LocalInferenceParameters
import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.local.ModelSchema
import org.jetbrains.completion.full.line.local.generation.model.remote.NativeServerDiagnosticCallback
import org.jetbrains.completion.full.line.local.services.helpers.NativeServerConnection
import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

@Service
class NativeServerManager : Disposable {
  /**
   * isAlive can return true only for connections in this list; launch adds them, and
   * shutdownConnection and dispose remove them.
   */
  private val connections: MutableList<NativeServerConnection> = ArrayList()

  fun isAlive(connection: NativeServerConnection): Boolean {
    if (connection !in connections) {
      return false
    }
    return if (connection.isAlive()) {
      true
    }
    else {
      // A dead connection is shut down and dropped, so any later isAlive call for it returns false
      // at the first check.
      shutdownConnection(connection)
      false
    }
  }

  suspend fun launch(serverPath: File, serverSignPath: File, modelPath: File, localModelDescriptor: LocalModelDescriptor, schema: ModelSchema,
                     inferenceParameters: LocalInferenceParameters,
                     diagnosticCallback: NativeServerDiagnosticCallback,
                     serverStartTimeLimit: Duration = 1.minutes,
                     onStartupTimeLimit: () -> Unit): NativeServerConnection {
    // The connection is listed only after create returns, so if create throws, nothing is
    // recorded.
    val connection = NativeServerConnection.create(serverPath,
                                                   serverSignPath,
                                                   modelPath,
                                                   localModelDescriptor,
                                                   inferenceParameters,
                                                   schema,
                                                   diagnosticCallback,
                                                   serverStartTimeLimit,
                                                   onStartupTimeLimit)
    connections.add(connection)
    return connection
  }

  override fun dispose() {
    shutdownAllConnections()
  }

  fun shutdownConnection(connection: NativeServerConnection) {
    connection.shutdown()
    connections.remove(connection)
  }

  private fun shutdownAllConnections() {
    // Each connection is shut down first, and the list is cleared once afterwards instead of
    // removing entries inside the loop.
    for (connection in connections) {
      connection.shutdown()
    }
    connections.clear()
  }

  companion object {
    @JvmStatic
    fun getInstance(): NativeServerManager = service()
  }
}
