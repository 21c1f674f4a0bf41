/*
 * Checks three generation rules on hand-built log-probabilities. A rule removes a token by setting
 * its log-probability to negative infinity, and the rules change the rows in place.
 */
package org.jetbrains.completion.full.line.local.generation.processor

import org.jetbrains.completion.full.line.local.tokenizer.TokenizationContext
import org.jetbrains.completion.full.line.tokenizer.VocabularyTokenizer
import kotlin.math.ln
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GenerationRulesTest {
  /**
   * This value marks a token that a rule has removed.
   */
  private val cut = Double.NEGATIVE_INFINITY

  @Test
  fun `the prefix constraint keeps only tokens consistent with the typed prefix`() {
    // The vocabulary gives ids 0 and 1 to the special tokens, then a=2, ab=3, abc=4, b=5 and c=6.
    val context = TokenizationContext(VocabularyTokenizer(listOf("<s>", "<unk>", "a", "ab", "abc", "b", "c")))
    val logProbs = Array(3) { DoubleArray(7) { -1.0 } }
    // Each row belongs to one beam, with its generated text so far, and all rows are checked
    // against the typed prefix "ab". In row 0 nothing is generated, so a, ab and abc fit. In row
    // 1, after "a", only b completes the prefix.
    PrefixConstraint(context.trie, context.tokenizer.vocabIds).process(listOf("", "a", "ab"), "ab", logProbs)
    assertContentEquals(doubleArrayOf(cut, cut, -1.0, -1.0, -1.0, cut, cut), logProbs[0])
    assertContentEquals(doubleArrayOf(cut, cut, cut, cut, cut, -1.0, cut), logProbs[1])
    // Once the prefix is typed out, every token may follow.
    assertContentEquals(DoubleArray(7) { -1.0 }, logProbs[2])
  }

  @Test
  fun `the cumulative probability cut keeps the most probable tokens up to the threshold and at most numBeams`() {
    // Sorted by probability the values are 0.5 and 0.3, summing to 0.8, then 0.15 and 0.05.
    val distribution = doubleArrayOf(0.3, 0.5, 0.05, 0.15).map { ln(it) }.toDoubleArray()
    val byThreshold = arrayOf(distribution.copyOf())
    // The sum reaches 0.75 only once 0.3 is added, so the two most probable tokens stay.
    CumulativeProbabilityConstraint(cumProbThreshold = 0.75, numBeams = 4).process(listOf(""), "", byThreshold)
    assertContentEquals(doubleArrayOf(ln(0.3), ln(0.5), cut, cut), byThreshold[0])
    val byBeams = arrayOf(distribution.copyOf())
    // With a threshold of 0.99 all but the least probable token would stay. numBeams = 1 cuts this
    // to the single best token.
    CumulativeProbabilityConstraint(cumProbThreshold = 0.99, numBeams = 1).process(listOf(""), "", byBeams)
    assertContentEquals(doubleArrayOf(cut, ln(0.5), cut, cut), byBeams[0])
  }

  @Test
  fun `the search stops once a finished suggestion is terminationCoef times as probable as the best beam`() {
    // The first argument is the best finished score, the second the best beam score.
    val criteria = TerminationStoppingCriteria(terminationCoef = 2.0)
    // A probability of 0.5 is exactly twice 0.25, so the search stops. In the next case 0.5 over
    // 0.3 is about 1.67, below 2.
    assertTrue(criteria.shouldStop(ln(0.5), ln(0.25)))
    assertFalse(criteria.shouldStop(ln(0.5), ln(0.3)))
    // When no suggestion has finished (null), the search never stops here.
    assertFalse(criteria.shouldStop(null, ln(0.3)))
  }
}
