package org.jetbrains.completion.full.line

import com.intellij.lang.Language
import org.jetbrains.completion.full.line.local.CompletionResult
import org.jetbrains.completion.full.line.local.generation.generation.FullLineGenerationConfig
import org.jetbrains.completion.full.line.local.generation.generation.FullLinePostprocessingConfig
import org.jetbrains.completion.full.line.request.FullLineCompletionInput

interface FullLineCompletionGenerator {
  /**
   * generationProgress is written while the search runs, so a caller may read it meanwhile.
   */
  suspend fun generate(
    completionInput: FullLineCompletionInput,
    language: Language,
    config: FullLineGenerationConfig,
    postprocessingConfig: FullLinePostprocessingConfig,
    generationProgress: GenerationProgress
  ): List<CompletionResult>
}

/**
 * How many search steps the running generation has done, for whoever waits on it.
 */
class GenerationProgress {
  /**
   * Volatile, so a reader on another thread sees each step as soon as it is written.
   */
  @Volatile
  var stepsDone: Int = 0
}

/**
 * The model the native server loads: its name and version, and the longest context it takes.
 */
class LocalModelDescriptor(val name: String, val version: String, val maxContextSize: Int)

class LocalInferenceParameters(val threads: Int)
