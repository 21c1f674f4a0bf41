/*
 * Turns a local model's output into deduplicated full-line completions. It builds a
 * FullLineGeneration from the shared model, tokenizer and a prefix constraint, then runs it on the
 * input's context pieces and the typed text. Each raw suggestion is cut after its last stash-regex
 * match and dropped if not longer than the typed text. It is then optionally reshaped by the
 * language's multiline post-processor, stripped of the typed text, and cut at the first
 * terminate-regex match. isAlive, getMaxContextSize and shutdown only delegate to the model.
 */
package org.jetbrains.completion.full.line.local.suggest.collector

import com.intellij.lang.Language
import org.jetbrains.completion.full.line.FullLineCompletionGenerator
import org.jetbrains.completion.full.line.GenerationProgress
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter
import org.jetbrains.completion.full.line.local.CompletionResult
import org.jetbrains.completion.full.line.local.generation.generation.FullLineGeneration
import org.jetbrains.completion.full.line.local.generation.generation.FullLineGenerationConfig
import org.jetbrains.completion.full.line.local.generation.generation.FullLinePostprocessingConfig
import org.jetbrains.completion.full.line.local.generation.model.ModelSessionWrapper
import org.jetbrains.completion.full.line.local.generation.model.ModelSessionWrapper.Session.PrefillIds
import org.jetbrains.completion.full.line.local.generation.processor.CumulativeProbabilityConstraint
import org.jetbrains.completion.full.line.local.generation.processor.DistributionProcessor
import org.jetbrains.completion.full.line.local.generation.processor.PrefixConstraint
import org.jetbrains.completion.full.line.local.generation.processor.TerminationStoppingCriteria
import org.jetbrains.completion.full.line.local.tokenizer.TokenizationContext
import org.jetbrains.completion.full.line.request.FullLineCompletionInput
import kotlin.math.abs

class FullLineLocalCompletionGenerator(
  private val model: ModelSessionWrapper,
  tokenizationContext: TokenizationContext
) : FullLineCompletionGenerator {
  private val tokenizer = tokenizationContext.tokenizer
  private val trie = tokenizationContext.trie
  /**
   * Built once per generator and reused by every generation, unlike the other processors, which
   * are rebuilt from each config.
   */
  private val prefixConstraint = PrefixConstraint(trie, tokenizer.vocabIds)

  val isAlive: Boolean
    get() = model.isAlive()

  override suspend fun generate(
    completionInput: FullLineCompletionInput,
    language: Language,
    config: FullLineGenerationConfig,
    postprocessingConfig: FullLinePostprocessingConfig,
    generationProgress: GenerationProgress
  ): List<CompletionResult> {
    // Only the first result with a given text is kept, in generation order, so later duplicates
    // with other info or scores are discarded.
    val seenCompletions = HashSet<String>()

    val suggestions = generateWithSearch(
      completionInput,
      language,
      config,
      postprocessingConfig,
      generationProgress
    )

    val returnResult = ArrayList<CompletionResult>()

    for (completion in suggestions) {
      if (completion.text !in seenCompletions) {
        seenCompletions.add(completion.text)
        returnResult.add(completion)
      }
    }
    return returnResult
  }

  suspend fun getMaxContextSize(): Int? {
    return model.getMaxContextSize()
  }

  fun shutdown() = model.shutdown()

  private suspend fun generateWithSearch(
    completionInput: FullLineCompletionInput,
    language: Language,
    config: FullLineGenerationConfig,
    postprocessingConfig: FullLinePostprocessingConfig,
    generationProgress: GenerationProgress
  ): List<CompletionResult> {
    // The input's suffix serves as the already typed text: generation is constrained by it, and it
    // is later cut off the front of each result.
    val newPrefix = completionInput.suffix

    val generationResult = fullLineGeneration(config)
      .generate(
        PrefillIds(
          completionInput.metaInfo,
          completionInput.fimContext,
          completionInput.ragContext,
          completionInput.recentContext,
          completionInput.fileContext,
        ),
        newPrefix,
        config,
        generationProgress
      )

    // The sequence is lazy, so the filtering, regex matching and result building below run only
    // when toList is called at the end of this method.
    val completions = generationResult
      .suggestions
      .asSequence()
      .filter { suggestion -> suggestion.tokens.isNotEmpty() }
      .map {
        // A suggestion with no stash-regex match yields null and is removed by filterNotNull.
        val stashRegexMatches = config.stashRegex.findAll(it.text)
        if (stashRegexMatches.none()) {
          // all suggestions must end with stop words
          return@map null
        }

        // The inclusive range keeps the text up to and including the last matched character, so
        // anything after the final match is dropped.
        CompletionResult(
          text = it.text.substring(0..stashRegexMatches.last().range.last),
          suffix = newPrefix,
          info = it,
          cacheHit = generationResult.cacheInfo.cacheHit,
          cacheExtension = generationResult.cacheInfo.cacheExtension,
          stepDurations = generationResult.stepDurations,
          ragComputationTime = completionInput.ragComputationTime,
          ragFeatures = completionInput.ragFeatures,
          ragCacheSimilarity = completionInput.ragCacheSimilarity,
          recentContextComputationTime = completionInput.recentContextComputationTime,
          recentContextFeatures = completionInput.recentContextFeatures,
          fimContextSize = completionInput.fimContextSize,
          fimFeatures = completionInput.fimFeatures,
        )
      }
      .filterNotNull()
      // propose suggestions that are strictly longer
      .filter { it.text.length > newPrefix.length }

    // The multiline branch replaces the text with the post-processor's output for the start indent
    // taken from the file context; the other branch passes the text on unchanged.
    val processedSuggestions = if (config.isMultilineEnabled) {
      val indentOptions = postprocessingConfig.indentOptions
      val postProcessor = FullLineLanguageSupporter.getInstanceOrThrow(language).multilinePostProcessor
      val startIndent = postProcessor.getStartIndent(tokenizer, completionInput.fileContext)
      completions.map { trim(it, postProcessor.processMultilineSuggestion(it.text, startIndent, indentOptions), newPrefix, config) }
    } else {
      completions.map { trim(it, it.text, newPrefix, config) }
    }
    return processedSuggestions.toList()
  }

  private fun fullLineGeneration(
    config: FullLineGenerationConfig
  ): FullLineGeneration {
    // Processors are added in this order: the prefix constraint first, then the
    // cumulative-probability cut tied to the beam count.
    val processors = buildList<DistributionProcessor> {
      add(prefixConstraint)
      add(
        CumulativeProbabilityConstraint(
          cumProbThreshold = config.cumProbThreshold,
          numBeams = config.numBeams
        )
      )
    }
    // With dynamic iterations off, no stopping criteria are passed, so generation ends only by
    // whatever limits FullLineGeneration applies itself.
    val stoppingCriteria = if (config.useDynamicIterations) {
      listOf(TerminationStoppingCriteria(config.terminationCoef))
    } else {
      emptyList()
    }

    return FullLineGeneration(model, tokenizer, processors, stoppingCriteria)
  }

  /**
   * Rebuilds the result with the processed text, copying every other field from the original
   * result.
   */
  private fun trim(
    completionResult: CompletionResult,
    text: String,
    newPrefix: String,
    config: FullLineGenerationConfig,
  ): CompletionResult =
    CompletionResult(
      text = mergePrefixes(text, "", newPrefix).trim(config),
      suffix = newPrefix,
      info = completionResult.info,
      cacheHit = completionResult.cacheHit,
      cacheExtension = completionResult.cacheExtension,
      stepDurations = completionResult.stepDurations,
      ragFeatures = completionResult.ragFeatures,
      ragCacheSimilarity = completionResult.ragCacheSimilarity,
      ragComputationTime = completionResult.ragComputationTime,
      recentContextComputationTime = completionResult.recentContextComputationTime,
      recentContextFeatures = completionResult.recentContextFeatures,
      fimContextSize = completionResult.fimContextSize,
      fimFeatures = completionResult.fimFeatures,
    )

  /**
   * The config parameter makes this a different overload from Kotlin's String.trim. The text is
   * cut at the start of the first terminate-regex match, and a text with no match is kept whole.
   */
  private fun String.trim(config: FullLineGenerationConfig): String =
    substring(0, config.terminateRegex.find(this)?.range?.start ?: this.length)

  /**
   * When prefix1 is longer, the extra leading part of prefix1 is prepended to text. Otherwise the
   * first diff characters of text are dropped. trim passes an empty prefix1, so for text
   * "foo(bar)" and prefix2 "fo", diff is 2 and the result is "o(bar)".
   */
  private fun mergePrefixes(text: String, prefix1: String, prefix2: String): String {
    val diff = abs(prefix1.length - prefix2.length)
    return when {
      prefix1.length > prefix2.length -> {
        val cutPrefix = prefix1.substring(0, diff)
        cutPrefix + text
      }
      else -> text.substring(diff)
    }
  }

}
