/*
 * Drives one local completion request from the file to the generator. complete cuts the file at
 * the caret and tokenizes the text before the typed prefix. It then gathers the optional recent
 * and similar contexts with their timings and passes everything to
 * FullLineLocalCompletionGenerator with the fixed CONFIG. Only start builds an instance, and it
 * launches the server first. Shutting the generator down is tied to the project's disposal.
 */
package org.jetbrains.completion.full.line.local

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.util.whenDisposed
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.jetbrains.completion.full.line.GenerationProgress
import org.jetbrains.completion.full.line.LocalInferenceParameters
import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.language.BlockType
import org.jetbrains.completion.full.line.local.generation.RecentContextRetriever
import org.jetbrains.completion.full.line.local.generation.SimilarContextRetriever
import org.jetbrains.completion.full.line.local.generation.generation.FullLineGenerationConfig
import org.jetbrains.completion.full.line.local.generation.generation.FullLinePostprocessingConfig
import org.jetbrains.completion.full.line.local.generation.generation.IndentOptions
import org.jetbrains.completion.full.line.local.generation.model.remote.GrpcModelSessionWrapper
import org.jetbrains.completion.full.line.local.suggest.collector.FullLineLocalCompletionGenerator
import org.jetbrains.completion.full.line.local.tokenizer.TokenizationContext
import org.jetbrains.completion.full.line.projectFilePath
import org.jetbrains.completion.full.line.request.FullLineCompletionInput
import org.jetbrains.completion.full.line.tokenizer.VocabularyTokenizer
import java.io.File
import kotlin.time.measureTimedValue

/**
 * Local full-line completion in one project: the model runs on the native server, and each request
 * joins the file's text with the recent and similar contexts. The model is shut down when the
 * project is disposed.
 */
class LocalFullLineCompletion private constructor(private val project: Project, vocabulary: File, model: GrpcModelSessionWrapper) : Disposable {
  /**
   * start also passes this same vocabulary file to the server as its model path.
   */
  private val tokenizer = VocabularyTokenizer.load(vocabulary)
  /**
   * The trie in TokenizationContext is built here once, from the whole vocabulary.
   */
  private val generator = FullLineLocalCompletionGenerator(model, TokenizationContext(tokenizer))

  /**
   * Completions of the line at offset; the typed part of the line, after its indentation, is the
   * prefix that every completion continues.
   */
  suspend fun complete(file: PsiFile, offset: Int): List<CompletionResult> {
    val language = file.language
    val text = file.text
    // lastIndexOf gives -1 when there is no earlier newline, so the line starts at 0. For "{\n
    // prin" with offset at the end, the slice is "    prin" and the prefix is "prin".
    val prefix = text.substring(text.lastIndexOf('\n', offset - 1) + 1, offset).trimStart()
    // Leaves the typed prefix out, so the context ends with the line's indentation. The prefix
    // itself travels separately, as suffix.
    val fileContext = tokenizer.encode(text.substring(0, offset - prefix.length))
    val recent = if (RecentContextRetriever.isEnabledFor(language)) {
      // measureTimedValue keeps the retrieval time, which the input stores in whole milliseconds.
      measureTimedValue { RecentContextRetriever.getInstance(project).getContextIds(file, language, tokenizer) }
    }
    else null
    val similar = if (SimilarContextRetriever.isEnabledFor(language)) {
      // The similar-context retriever also receives the already tokenized file context.
      measureTimedValue { SimilarContextRetriever.getInstance(project).getSimilarContextIds(file, language, tokenizer, fileContext) }
    }
    else null
    // A disabled retriever leaves all three of its fields null.
    val input = FullLineCompletionInput(
      fileContext = fileContext,
      suffix = prefix,
      metaInfo = tokenizer.encode("${file.projectFilePath()}\n"),
      ragContext = similar?.value?.ids,
      ragFeatures = similar?.value?.features,
      ragCacheSimilarity = similar?.value?.cacheSimilarity,
      ragComputationTime = similar?.duration?.inWholeMilliseconds,
      recentContext = recent?.value?.ids,
      recentContextFeatures = recent?.value?.features,
      recentContextComputationTime = recent?.duration?.inWholeMilliseconds,
    )
    // Each call gets a new GenerationProgress, which nothing keeps, and the default IndentOptions:
    // tab size 4, indenting with spaces.
    return generator.generate(input, language, CONFIG, FullLinePostprocessingConfig(IndentOptions()), GenerationProgress())
  }

  /**
   * start registers this with the project's disposal, so the server stops together with the
   * project.
   */
  override fun dispose() = generator.shutdown()

  companion object {
    // Block order is RAG then RECENT, and FIM is absent. A newline both stashes and ends a beam.
    // Each score is the log probability divided by ((5 + length) / 6) ^ 0.7, so a 3-token
    // suggestion is divided by about 1.22.
    val CONFIG = FullLineGenerationConfig(
      blocksOrder = linkedSetOf(BlockType.RAG, BlockType.RECENT),
      maxLen = 32,
      numBeams = 4,
      lenNormBase = 5.0,
      lenNormPow = 0.7,
      stashRegex = Regex("\n"),
      terminateRegex = Regex("\n"),
      useDynamicIterations = true,
    )

    /**
     * Launches the server file, signed by signFile, on the model whose vocabulary file is given.
     */
    suspend fun start(project: Project, serverPath: File, serverSignPath: File, vocabulary: File): LocalFullLineCompletion {
      // The server loads a context of up to 2048 tokens and runs 2 threads.
      val model = GrpcModelSessionWrapper(
        serverPath, serverSignPath, vocabulary, LocalModelDescriptor("local", "1", 2048), ModelSchema("full-line"), LocalInferenceParameters(2)
      )
      // Must finish before the constructor runs: requests to a wrapper that was never launched
      // throw.
      model.launch()
      // The Example disposes the project in a finally block, which reaches this dispose.
      return LocalFullLineCompletion(project, vocabulary, model).also { completion -> project.whenDisposed { completion.dispose() } }
    }
  }
}
