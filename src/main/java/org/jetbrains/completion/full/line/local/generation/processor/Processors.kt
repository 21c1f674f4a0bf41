package org.jetbrains.completion.full.line.local.generation.processor

import org.jetbrains.completion.full.line.local.tokenizer.Trie
import kotlin.math.exp
import kotlin.math.ln

/**
 * Cuts the log distributions of the beams in place; a cut token gets negative infinity.
 */
interface DistributionProcessor {
  fun process(beamTexts: List<String>, prefix: String, logProbs: Array<DoubleArray>)
}

/**
 * Keeps only the tokens that keep a beam's text consistent with the typed prefix: while the text
 * is shorter than the prefix, a token must be a start of the rest of the prefix or begin with it.
 */
class PrefixConstraint(private val trie: Trie, private val vocabIds: Map<String, Int>) : DistributionProcessor {
  override fun process(beamTexts: List<String>, prefix: String, logProbs: Array<DoubleArray>) {
    beamTexts.forEachIndexed { beam, text ->
      if (text.length >= prefix.length) return@forEachIndexed
      val rest = prefix.substring(text.length)
      // Allowed tokens are starts of the rest, e.g. "pr" for rest "pri", or tokens that begin with
      // it, e.g. "print".
      val allowed = (trie.prefixesOf(rest) + trie.startingWith(rest)).mapNotNull { vocabIds[it] }.toSet()
      val distribution = logProbs[beam]
      for (token in distribution.indices) {
        // A token string missing from vocabIds is never allowed.
        if (token !in allowed) distribution[token] = Double.NEGATIVE_INFINITY
      }
    }
  }
}

/**
 * Keeps, for each beam, the most probable tokens until their probabilities add up to
 * cumProbThreshold, and at most numBeams of them.
 */
class CumulativeProbabilityConstraint(private val cumProbThreshold: Double, private val numBeams: Int) : DistributionProcessor {
  override fun process(beamTexts: List<String>, prefix: String, logProbs: Array<DoubleArray>) {
    for (distribution in logProbs) {
      var cumProb = 0.0
      // E.g. threshold 0.9 with probabilities 0.6, 0.35, 0.05 keeps the first two: the sum reaches
      // 0.9 only with the second.
      distribution.indices.sortedByDescending { distribution[it] }.forEachIndexed { rank, token ->
        if (cumProb >= cumProbThreshold || rank >= numBeams) distribution[token] = Double.NEGATIVE_INFINITY
        else cumProb += exp(distribution[token])
      }
    }
  }
}

/**
 * Beams only lose probability as they grow, so the search can stop once a finished suggestion is
 * terminationCoef times as probable as the best beam still going.
 */
class TerminationStoppingCriteria(private val terminationCoef: Double) {
  /**
   * Compared in log space; e.g. coef 2 stops once the best finished is at least ln 2 ≈ 0.69 above
   * the best alive. It never stops while nothing has finished.
   */
  fun shouldStop(bestFinishedLogProb: Double?, bestAliveLogProb: Double): Boolean =
    bestFinishedLogProb != null && bestFinishedLogProb - bestAliveLogProb >= ln(terminationCoef)
}
