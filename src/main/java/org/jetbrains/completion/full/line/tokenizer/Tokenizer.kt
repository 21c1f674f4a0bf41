package org.jetbrains.completion.full.line.tokenizer

import java.io.File

interface Tokenizer {
  /**
   * Every ordinary token string with its id; the special tokens are left out.
   */
  val vocabIds: Map<String, Int>

  /**
   * The ids of text, after one leading begin-of-sequence id.
   */
  fun encode(text: String): IntArray

  fun decode(ids: IntArray): String
}

/**
 * Greedy longest match over a vocabulary file of one token a line, where `\n` and `\t` stand for a
 * newline and a tab. The first two lines are the special tokens: begin-of-sequence and unknown.
 * A character that no token holds becomes the unknown token, and special tokens decode to nothing.
 */
class VocabularyTokenizer(private val tokens: List<String>) : Tokenizer {
  /**
   * Indices are taken before the drop, so each id is the token's line number in the file. A token
   * listed twice keeps its last line.
   */
  override val vocabIds: Map<String, Int> = tokens.withIndex().drop(SPECIAL_TOKENS).associate { it.value to it.index }

  /**
   * Throws when the file holds no ordinary token.
   */
  private val maxTokenLength = vocabIds.keys.maxOf { it.length }

  override fun encode(text: String): IntArray {
    val ids = arrayListOf(BOS_ID)
    var start = 0
    while (start < text.length) {
      // Longest match first: with tokens a, ab, abc, b, c after the two special lines, "abcb"
      // encodes to 0, 4, 5.
      val length = (minOf(maxTokenLength, text.length - start) downTo 1).firstOrNull { text.substring(start, start + it) in vocabIds }
      ids.add(if (length == null) UNK_ID else vocabIds.getValue(text.substring(start, start + length)))
      start += length ?: 1
    }
    return ids.toIntArray()
  }

  override fun decode(ids: IntArray): String = ids.filter { it >= SPECIAL_TOKENS }.joinToString("") { tokens[it] }

  companion object {
    const val BOS_ID = 0
    const val UNK_ID = 1
    private const val SPECIAL_TOKENS = 2

    fun load(vocabularyFile: File) = VocabularyTokenizer(vocabularyFile.readLines().map { it.replace("\\n", "\n").replace("\\t", "\t") })
  }
}
