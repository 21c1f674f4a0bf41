package org.jetbrains.completion.full.line.local.generation.generation

import org.jetbrains.completion.full.line.GenerationProgress
import org.jetbrains.completion.full.line.local.generation.model.ModelSessionWrapper
import org.jetbrains.completion.full.line.local.generation.model.ModelSessionWrapper.Session.PrefillIds
import org.jetbrains.completion.full.line.local.generation.processor.DistributionProcessor
import org.jetbrains.completion.full.line.local.generation.processor.TerminationStoppingCriteria
import org.jetbrains.completion.full.line.tokenizer.Tokenizer
import kotlin.math.pow

class FullLineCacheInfo(val cacheHit: Boolean, val cacheExtension: Int)

/**
 * Beam search over the model's distributions. After the prefill, every step lets the processors
 * cut each beam's distribution, keeps the numBeams best continuations of all beams, and asks the
 * model for the next distributions of those that go on.
 */
class FullLineGeneration(
  private val model: ModelSessionWrapper,
  private val tokenizer: Tokenizer,
  private val processors: List<DistributionProcessor>,
  private val stoppingCriteria: List<TerminationStoppingCriteria>,
) {
  class Suggestion(val tokens: IntArray, val text: String, val logProb: Double, val score: Double)

  class Result(val suggestions: List<Suggestion>, val cacheInfo: FullLineCacheInfo, val stepDurations: List<Long>)

  private class Beam(val tokens: IntArray, val text: String, val logProb: Double)

  suspend fun generate(prefillIds: PrefillIds, prefix: String, config: FullLineGenerationConfig, progress: GenerationProgress): Result =
    model.session(config) { session ->
      val prefill = session.prefillDistribution(prefillIds) ?: return@session Result(emptyList(), FullLineCacheInfo(false, 0), emptyList())
      val finished = arrayListOf<Suggestion>()
      val stepDurations = arrayListOf<Long>()
      /**
       * The search starts from one empty beam, so the first distributions array has one row.
       */
      var beams = listOf(Beam(IntArray(0), "", 0.0))
      var distributions: Array<DoubleArray>? = arrayOf(prefill.distribution)
      for (step in 0 until config.maxLen) {
        val logProbs = distributions ?: break
        val stepStart = System.currentTimeMillis()
        // Processors cut the rows in place before candidates are picked; row i belongs to beam i.
        processors.forEach { it.process(beams.map { beam -> beam.text }, prefix, logProbs) }
        // Cut tokens are skipped. The numBeams best by summed log probability are taken across all
        // beams, so one beam may give several.
        val candidates = beams.indices
          .flatMap { beam -> logProbs[beam].indices.filter { logProbs[beam][it] > Double.NEGATIVE_INFINITY }.map { beam to it } }
          .sortedByDescending { (beam, token) -> beams[beam].logProb + logProbs[beam][token] }
          .take(config.numBeams)
        val alive = arrayListOf<Beam>()
        val parents = arrayListOf<Int>()
        for ((parent, token) in candidates) {
          val tokens = beams[parent].tokens + token
          val beam = Beam(tokens, tokenizer.decode(tokens), beams[parent].logProb + logProbs[parent][token])
          // A beam ends when its text matches the terminate pattern, or, without multiline, when
          // it reaches the stash pattern.
          if (config.terminateRegex.containsMatchIn(beam.text) || (!config.isMultilineEnabled && config.stashRegex.containsMatchIn(beam.text))) {
            finished.add(beam.toSuggestion(config))
          }
          else {
            alive.add(beam)
            // parents[i] is the row of the previous distributions that alive[i] extends, sent with
            // its token to the model.
            parents.add(parent)
          }
        }
        beams = alive
        // Counts finished steps and is written before the next model call.
        progress.stepsDone = step + 1
        val bestFinished = finished.maxOfOrNull { it.logProb }
        // The last allowed step stops without asking the model, so no distribution is fetched for
        // a step that never runs.
        val stop = alive.isEmpty() || step == config.maxLen - 1 || stoppingCriteria.any { it.shouldStop(bestFinished, alive.maxOf { it.logProb }) }
        if (!stop) distributions = session.getLogDistribution(alive.map { it.tokens.last() }.toIntArray(), parents.toIntArray())
        // A step's duration includes the model call for the next step.
        stepDurations.add(System.currentTimeMillis() - stepStart)
        if (stop) break
      }
      // Beams still alive at the end are kept too; the caller drops those without a stash match.
      finished.addAll(beams.map { it.toSuggestion(config) })
      /**
       * Ordered by length-normalised score, not raw log probability; e.g. base 5, power 0.7, 3
       * tokens divide by (8/6)^0.7 ≈ 1.22.
       */
      Result(finished.sortedByDescending { it.score }, prefill.cacheInfo, stepDurations)
    }

  // Log probability normalised by length: ((lenNormBase + length) / (lenNormBase + 1)) ^ lenNormPow.
  private fun Beam.toSuggestion(config: FullLineGenerationConfig) =
    Suggestion(tokens, text, logProb, logProb / ((config.lenNormBase + tokens.size) / (config.lenNormBase + 1)).pow(config.lenNormPow))
}
