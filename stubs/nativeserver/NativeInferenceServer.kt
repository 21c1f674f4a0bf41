// Stand-in for the native inference server, an outside program: a gRPC server that speaks the
// project's native_inference.proto. Its model counts, over the tokens it was sent, what followed
// the longest earlier occurrence of a sequence's last tokens, smoothed over the whole vocabulary.
package nativeserver

import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.completion.full.line.local.server.stubs.OnnxNative
import org.jetbrains.completion.full.line.local.server.stubs.empty
import org.jetbrains.completion.full.line.local.server.stubs.floats
import org.jetbrains.completion.full.line.local.server.stubs.logProbsReply
import org.jetbrains.completion.full.line.local.server.stubs.modelSettings
import org.jetbrains.completion.full.line.local.server.stubs.native_inferenceGrpcKt
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.ln
import kotlin.system.exitProcess

private const val MAX_ORDER = 8
private const val SMOOTHING = 0.001

class NativeInferenceService(private val vocabularySize: Int, private val maxContextSize: Int) : native_inferenceGrpcKt.native_inferenceCoroutineImplBase() {
  private val mutex = Mutex()
  private var keptConstantTokens: List<Int> = emptyList()
  private var beams: List<List<Int>> = emptyList()

  // The constant blocks are kept: a prefill whose constant tokens start with the kept ones is a
  // cache hit, extended by the tokens it adds to them.
  override suspend fun prefill(request: OnnxNative.prefill_request): OnnxNative.log_probs_reply = mutex.withLock {
    val constantTokens = request.blocksList.filter { it.constant }.flatMap { it.tensor.dataList }
    val cacheHit = keptConstantTokens.isNotEmpty() && constantTokens.take(keptConstantTokens.size) == keptConstantTokens
    val cacheExtension = if (cacheHit) constantTokens.size - keptConstantTokens.size else 0
    keptConstantTokens = constantTokens
    beams = listOf(request.blocksList.flatMap { it.tensor.dataList })
    reply(cacheHit, cacheExtension)
  }

  // Row i of the request extends beam sortMask[i] of the previous step by one token.
  override suspend fun getLogProbs(request: OnnxNative.get_request): OnnxNative.log_probs_reply = mutex.withLock {
    beams = request.sortMaskList.mapIndexed { row, parent -> beams[parent] + request.batches.getData(row) }
    reply(false, 0)
  }

  override suspend fun getModelSettings(request: OnnxNative.empty): OnnxNative.model_settings = modelSettings { maxContextSize = this@NativeInferenceService.maxContextSize }

  override suspend fun terminate(request: OnnxNative.empty): OnnxNative.empty {
    thread { Thread.sleep(100); exitProcess(0) }
    return empty { }
  }

  private fun reply(cacheHit: Boolean, cacheExtension: Int) = logProbsReply {
    tensor = floats {
      dims += beams.size
      dims += 1
      dims += vocabularySize
      beams.forEach { data += logProbs(it) }
    }
    this.cacheHit = cacheHit
    this.cacheExtension = cacheExtension
  }

  private fun logProbs(sequence: List<Int>): List<Float> {
    val counts = IntArray(vocabularySize)
    for (order in minOf(MAX_ORDER, sequence.size - 1) downTo 1) {
      val end = sequence.subList(sequence.size - order, sequence.size)
      for (start in 0 until sequence.size - order) {
        if (sequence.subList(start, start + order) == end) counts[sequence[start + order]]++
      }
      if (counts.any { it > 0 }) break
    }
    val total = counts.sum() + SMOOTHING * vocabularySize
    return counts.map { ln((it + SMOOTHING) / total).toFloat() }
  }
}

// Arguments: --model <vocabulary file, one token a line> --max-context-size N --threads N --port N
fun main(args: Array<String>) {
  val options = args.toList().chunked(2).associate { it[0] to it[1] }
  val vocabularySize = File(options.getValue("--model")).readLines().size
  val server = NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), options.getValue("--port").toInt()))
    .executor(Executors.newFixedThreadPool(options.getValue("--threads").toInt()))
    .addService(NativeInferenceService(vocabularySize, options.getValue("--max-context-size").toInt()))
    .build()
    .start()
  println("fus: model loaded, $vocabularySize tokens")
  println("Server started on port ${server.port}")
  server.awaitTermination()
}
