/*
 * Links the generation layer to the native server process. launch asks NativeServerManager for a
 * connection and stores it. Each session gets the config and this wrapper, and sends its requests
 * through prefillDistribution and getLogDistribution. shutdown releases the connection.
 * NativeServerDiagnosticCallback keeps the stderr tail, the channel state, the address and the
 * timeout flag, and describe reports them.
 */
package org.jetbrains.completion.full.line.local.generation.model.remote

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.util.Key
import org.jetbrains.completion.full.line.LocalInferenceParameters
import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.local.ModelSchema
import org.jetbrains.completion.full.line.local.generation.generation.FullLineGenerationConfig
import org.jetbrains.completion.full.line.local.generation.model.ModelSessionWrapper
import org.jetbrains.completion.full.line.local.server.stubs.OnnxNative
import org.jetbrains.completion.full.line.local.services.NativeServerManager
import org.jetbrains.completion.full.line.local.services.helpers.NativeServerConnection
import java.io.File

/**
 * The model on the native server: launch starts the server through NativeServerManager, and the
 * sessions send their requests over its connection.
 */
class GrpcModelSessionWrapper(
  private val serverPath: File,
  private val serverSignPath: File,
  private val modelPath: File,
  private val descriptor: LocalModelDescriptor,
  private val schema: ModelSchema,
  private val inferenceParameters: LocalInferenceParameters,
  private val diagnosticCallback: NativeServerDiagnosticCallback = NativeServerDiagnosticCallback(),
) : ModelSessionWrapper {
  /**
   * Volatile, so a connection set by launch or cleared by shutdown is seen at once by other
   * threads.
   */
  @Volatile
  private var connection: NativeServerConnection? = null

  /**
   * False before launch and after shutdown, without asking the manager.
   */
  override fun isAlive(): Boolean = connection?.let { NativeServerManager.getInstance().isAlive(it) } ?: false

  override suspend fun launch() {
    // The trailing lambda only sets startupTimedOut, which describe then reports.
    connection = NativeServerManager.getInstance().launch(serverPath, serverSignPath, modelPath, descriptor, schema, inferenceParameters, diagnosticCallback) {
      diagnosticCallback.startupTimedOut = true
    }
  }

  override fun shutdown() {
    connection?.let { NativeServerManager.getInstance().shutdownConnection(it) }
    // A second shutdown finds null and does nothing.
    connection = null
  }

  /**
   * Null when the server has not been launched.
   */
  override suspend fun getMaxContextSize(): Int? = connection?.getModelSettings()?.maxContextSize

  /**
   * Each new GrpcSession gets the config and this wrapper.
   */
  override fun createNewSession(config: FullLineGenerationConfig): ModelSessionWrapper.Session = GrpcSession(config, this)

  suspend fun prefillDistribution(request: OnnxNative.prefill_request): OnnxNative.log_probs_reply = connection().prefill(request)

  suspend fun getLogDistribution(request: OnnxNative.get_request): OnnxNative.log_probs_reply = connection().getLogProbs(request)

  /**
   * Requests made before launch or after shutdown throw IllegalStateException with this message.
   */
  private fun connection() = checkNotNull(connection) { "The native server is not launched" }
}

/**
 * Keeps what the server process and its channel last told, for the messages of the native server's
 * exceptions.
 */
class NativeServerDiagnosticCallback : ProcessListener {
  /**
   * Keeps at most MAX_ERROR_LINES stderr chunks and drops the oldest first. Both writing and
   * describe lock on it.
   */
  private val errorOutput = ArrayDeque<String>()

  @Volatile
  private var lastChannelState: String? = null

  @Volatile
  private var address: String? = null

  @Volatile
  var startupTimedOut = false

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    if (outputType != ProcessOutputTypes.STDERR) return
    synchronized(errorOutput) {
      errorOutput.addLast(event.text)
      // The 21st chunk pushes out the first, so only the latest 20 remain.
      if (errorOutput.size > MAX_ERROR_LINES) errorOutput.removeFirst()
    }
  }

  fun grpcChannelStateChanged(state: String) {
    lastChannelState = state
  }

  fun connectionAddress(hostname: String, port: Int) {
    address = "$hostname:$port"
  }

  /**
   * Chunks are joined with no separator, so line breaks come only from the server's own text.
   */
  fun describe(): String = "address: $address, channel left state: $lastChannelState, startup timed out: $startupTimedOut, " +
                           "server errors:\n" + synchronized(errorOutput) { errorOutput.joinToString("") }

  companion object {
    private const val MAX_ERROR_LINES = 20
  }
}
