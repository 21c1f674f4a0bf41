/*
 * Starts a native inference server process and wraps a gRPC connection to it. The companion's
 * create checks that the server binary and its signature file exist and are regular files,
 * verifies the signature, and launches the binary with listeners attached. It then waits up to a
 * time limit for the server to report its start info and opens a plaintext channel to the reported
 * localhost port. Instance calls go through a coroutine stub, with gRPC status errors converted by
 * a shared exception factory; shutdown closes the channel and then destroys the process.
 */
package org.jetbrains.completion.full.line.local.services.helpers

import com.intellij.execution.process.OSProcessHandler
import io.grpc.ConnectivityState
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.StatusException
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.completion.full.line.LocalInferenceParameters
import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.local.ModelSchema
import org.jetbrains.completion.full.line.local.generation.model.remote.NativeServerDiagnosticCallback
import org.jetbrains.completion.full.line.local.server.stubs.OnnxNative
import org.jetbrains.completion.full.line.local.server.stubs.native_inferenceGrpcKt
import org.jetbrains.completion.full.line.local.services.NativeProcessHandlerManager
import org.jetbrains.completion.full.line.local.services.SignManager

class NativeServerConnection private constructor(
    private val osProcessHandler: OSProcessHandler,
    private val channel: ManagedChannel,
    private val stub: native_inferenceGrpcKt.native_inferenceCoroutineStub,
    private val exceptionFactory: NativeServerExceptionFactory
) {

    /**
     * The connection counts as alive only while both the process and the channel are up; either
     * one terminating makes it unusable.
     */
    fun isAlive(): Boolean = !osProcessHandler.isProcessTerminated && !channel.isTerminated

    suspend fun prefill(request: OnnxNative.prefill_request) = boxGrpcExceptions { stub.prefill(request) }

    suspend fun getLogProbs(request: OnnxNative.get_request) = boxGrpcExceptions { stub.getLogProbs(request) }

    suspend fun getModelSettings() = boxGrpcExceptions { stub.getModelSettings(OnnxNative.empty.getDefaultInstance()) }

    suspend fun terminate() = boxGrpcExceptions { stub.terminate(OnnxNative.empty.getDefaultInstance()) }

    // Rethrows gRPC status errors through the exception factory
    private inline fun <T> boxGrpcExceptions(block: () -> T): T = try {
        block()
    } catch (e: StatusException) {
        // Only StatusException is routed through the factory; any other exception from the stub
        // propagates unchanged.
        exceptionFactory.throwException(e)
    }

    fun shutdown() {
        // Graceful shutdown waits at most 100 ms for in-flight calls, shutdownNow then cancels
        // whatever remains, and only after the channel is closed is the process destroyed.
        channel.shutdown().awaitTermination(100, TimeUnit.MILLISECONDS)
        channel.shutdownNow()
        osProcessHandler.destroyProcess()
    }

    companion object {
        suspend fun create(
            serverPath: File,
            serverSignPath: File,
            modelPath: File,
            localModelDescriptor: LocalModelDescriptor,
            inferenceParameters: LocalInferenceParameters,
            schema: ModelSchema,
            diagnosticCallback: NativeServerDiagnosticCallback,
            serverStartTimeLimit: Duration,
            onStartupTimeLimit: () -> Unit
        ): NativeServerConnection {
            // The factory is built before any check so that every failure below, validation
            // included, is raised with the same path, callback and schema context.
            val exceptionFactory = NativeServerExceptionFactory(serverPath, diagnosticCallback, schema)

            if (!serverPath.exists()) {
                exceptionFactory.throwException(IllegalArgumentException("Server file doesn't exist"))
            }
            if (!serverPath.isFile) {
                exceptionFactory.throwException(IllegalArgumentException("Server file is not a regular file"))
            }
            if (!serverSignPath.exists()) {
                exceptionFactory.throwException(IllegalArgumentException("Server sign file doesn't exist"))
            }
            if (!serverSignPath.isFile) {
                exceptionFactory.throwException(IllegalArgumentException("Server sign file is not a regular file"))
            }
            // The signature is verified before the file is marked executable or run, so a failed
            // verification leaves no process started.
            try {
                SignManager.getInstance().verify(serverPath, serverSignPath)
            } catch (e: SignManager.VerifyException) {
                exceptionFactory.throwException(e)
            }
            serverPath.setExecutable(true)

            val parameters = chooseParameters(modelPath, localModelDescriptor, inferenceParameters)

            val osProcessHandler = NativeProcessHandlerManager.getInstance().create(serverPath, parameters)

            osProcessHandler.addProcessListener(diagnosticCallback)

            // Listeners are attached before startNotify so that no early output, including the
            // line that carries the start info, is delivered before they exist.
            val controlMessagesListener = ControlMessagesListener()
            osProcessHandler.addProcessListener(controlMessagesListener)

            osProcessHandler.addProcessListener(ReportToFusMessageListener(localModelDescriptor))

            osProcessHandler.startNotify()

            // If serverStartTimeLimit elapses first, the wait is cancelled and info becomes null
            // instead of an exception propagating.
            val info = withTimeoutOrNull(serverStartTimeLimit) {
                serverStartInfo(controlMessagesListener)
            }

            // A null result means the start time limit elapsed: the process is destroyed, as no
            // connection will hand it on. info is used as non-null below, which requires
            // throwException to never return.
            if (info == null) {
                osProcessHandler.destroyProcess()
                onStartupTimeLimit()
                exceptionFactory.throwException(RuntimeException("Cannot start the native server"))
            }

            val hostname = "localhost"
            val port = info.port

            // Plaintext is used because the server is on localhost. The inbound size cap is raised
            // to Int.MAX_VALUE in place of the gRPC default, and channel work runs on the IO
            // dispatcher's executor.
            val channel = ManagedChannelBuilder.forAddress(hostname, port)
                .usePlaintext()
                .maxInboundMessageSize(Int.MAX_VALUE)
                .executor(Dispatchers.IO.asExecutor())
                .build()

            // notifyWhenStateChanged fires once, when the channel leaves the given state. The name
            // reported is therefore the state being left, and each of these registrations reports
            // at most one transition.
            ConnectivityState.values().forEach { state ->
                channel.notifyWhenStateChanged(state) {
                    diagnosticCallback.grpcChannelStateChanged(state.name)
                }
            }

            diagnosticCallback.connectionAddress(hostname, port)

            val stub = native_inferenceGrpcKt.native_inferenceCoroutineStub(channel)

            return NativeServerConnection(
                osProcessHandler,
                channel,
                stub,
                exceptionFactory
            )
        }

    }
}
