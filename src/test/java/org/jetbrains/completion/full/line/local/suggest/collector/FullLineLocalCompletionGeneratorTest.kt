/*
 * Runs the full local completion generator against the native test server. It checks the texts
 * suggested for a typed prefix with multiline off and with it on. The model is launched once for
 * both calls and shut down in the finally block.
 */
package org.jetbrains.completion.full.line.local.suggest.collector

import com.intellij.lang.Language
import kotlinx.coroutines.runBlocking
import org.jetbrains.completion.full.line.GenerationProgress
import org.jetbrains.completion.full.line.local.generation.generation.FullLinePostprocessingConfig
import org.jetbrains.completion.full.line.local.generation.generation.IndentOptions
import org.jetbrains.completion.full.line.local.generation.model.remote.VOCABULARY_PATH
import org.jetbrains.completion.full.line.local.generation.model.remote.testConfig
import org.jetbrains.completion.full.line.local.generation.model.remote.testModel
import org.jetbrains.completion.full.line.local.tokenizer.TokenizationContext
import org.jetbrains.completion.full.line.request.FullLineCompletionInput
import org.jetbrains.completion.full.line.tokenizer.VocabularyTokenizer
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class FullLineLocalCompletionGeneratorTest {
  @Test
  fun `a repeated line is completed from its typed prefix, and a multiline suggestion is re-indented`() = runBlocking {
    val model = testModel()
    model.launch()
    val tokenizer = VocabularyTokenizer.load(File(VOCABULARY_PATH))
    val generator = FullLineLocalCompletionGenerator(model, TokenizationContext(tokenizer))
    // Each suggestion is reduced to its text. The multiline flag is passed through testConfig,
    // which changes only the terminate pattern.
    suspend fun complete(context: String, prefix: String, isMultilineEnabled: Boolean) = generator.generate(
      FullLineCompletionInput(tokenizer.encode(context), prefix), Language("kotlin"), testConfig(isMultilineEnabled),
      FullLinePostprocessingConfig(IndentOptions()), GenerationProgress()
    ).map { it.text }
    try {
      // The context already holds a println line, and the typed prefix "prin" should be completed
      // by repeating it.
      val texts = complete("fun main() {\n    println(\"hello world\")\n    val x = 1\n    ", "prin", false)
      // Only the part after the typed prefix is returned, so "prin" plus this text forms the
      // earlier line.
      assertEquals("tln(\"hello world\")", texts.first())
      assertEquals(texts.distinct(), texts)
      // With multiline off, generation ends at the first newline, so no suggestion may contain
      // one.
      assertEquals(emptyList(), texts.filter { '\n' in it })

      // The source pair is indented by 4, but the caret line inside class X is indented by 8.
      val multiline = complete("    foo(1)\n    bar(2)\n\nclass X {\n        ", "fo", true)
      // The second line is re-indented from 4 to 8 spaces, and the suggestion ends before the
      // blank line.
      assertEquals("o(1)\n        bar(2)", multiline.first())
    }
    finally {
      model.shutdown()
    }
  }
}
