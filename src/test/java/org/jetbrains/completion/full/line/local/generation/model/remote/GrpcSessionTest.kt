/*
 * Defines the model and generation config shared with other tests, and checks a gRPC session
 * against the native server in stubs/nativeserver. A first prefill fills the server-side cache. A
 * second prefill that extends the same blocks must hit it. Then the step call returns one log
 * distribution for each new token. The model must be launched before the session is used and shut
 * down afterwards, which the finally block does even when an assertion fails.
 */
package org.jetbrains.completion.full.line.local.generation.model.remote

import kotlinx.coroutines.runBlocking
import org.jetbrains.completion.full.line.LocalInferenceParameters
import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.language.BlockType
import org.jetbrains.completion.full.line.local.ModelSchema
import org.jetbrains.completion.full.line.local.generation.generation.FullLineGenerationConfig
import org.jetbrains.completion.full.line.local.generation.model.ModelSessionWrapper.Session.PrefillIds
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The signature file sits beside the server binary. 512 is the descriptor's context size, which
 * NativeServerManagerTest reads back as maxContextSize.
 */
fun testModel(): GrpcModelSessionWrapper = GrpcModelSessionWrapper(
  File("stubs/nativeserver/native-server"), File("stubs/nativeserver/native-server.sig"), File(VOCABULARY_PATH),
  LocalModelDescriptor("test", "1", 512), ModelSchema("test"), LocalInferenceParameters(2)
)

const val VOCABULARY_PATH = "src/main/resources/full-line/vocab.txt"

/**
 * The multiline flag only changes when generation stops: at a blank line when multiline is
 * enabled, otherwise at the first newline.
 */
fun testConfig(isMultilineEnabled: Boolean = false) = FullLineGenerationConfig(
  blocksOrder = setOf(BlockType.RAG, BlockType.RECENT), maxLen = 24, numBeams = 4, lenNormBase = 5.0, lenNormPow = 0.7,
  stashRegex = Regex("\n"), terminateRegex = Regex(if (isMultilineEnabled) "\n\n" else "\n"), useDynamicIterations = true,
  isMultilineEnabled = isMultilineEnabled,
)

class GrpcSessionTest {
  @Test
  fun `prefills hit the cache when they extend the constant blocks, and steps answer one distribution a token`() = runBlocking {
    val model = testModel()
    model.launch()
    try {
      // One distribution entry is expected for each vocabulary line, the two special tokens
      // included.
      val vocabularySize = File(VOCABULARY_PATH).readLines().size
      val session = GrpcSession(testConfig(), model)
      // The five id arrays are the blocks of one prefill. The first call finds nothing cached.
      val first = session.prefillDistribution(PrefillIds(intArrayOf(0, 5), null, intArrayOf(7, 8, 9), intArrayOf(10, 11), intArrayOf(12, 13, 14)))
      assertEquals(vocabularySize, first.distribution.size)
      assertFalse(first.cacheInfo.cacheHit)

      // The first three arrays are unchanged. The fourth grows from two ids to five, which matches
      // the expected cache extension of 3.
      val second = session.prefillDistribution(PrefillIds(intArrayOf(0, 5), null, intArrayOf(7, 8, 9), intArrayOf(10, 11, 12, 13, 14), intArrayOf(12, 13, 14, 15)))
      assertTrue(second.cacheInfo.cacheHit)
      assertEquals(3, second.cacheInfo.cacheExtension)

      // Two new tokens, both continuing beam 0, give two distributions, one for each token.
      val steps = session.getLogDistribution(intArrayOf(15, 16), intArrayOf(0, 0))
      assertEquals(listOf(vocabularySize, vocabularySize), steps.map { it.size })
    }
    finally {
      model.shutdown()
    }
  }
}
