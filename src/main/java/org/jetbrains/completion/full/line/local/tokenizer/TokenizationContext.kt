/*
 * Builds a character trie over the tokenizer's vocabulary, once for each context. PrefixConstraint
 * then finds the tokens that fit a typed prefix by walking the trie.
 */
package org.jetbrains.completion.full.line.local.tokenizer

import org.jetbrains.completion.full.line.tokenizer.Tokenizer

class TokenizationContext(val tokenizer: Tokenizer) {
  val trie = Trie(tokenizer.vocabIds.keys)
}

/**
 * The trie of the vocabulary's token strings.
 */
class Trie(words: Collection<String>) {
  private class Node {
    val children = HashMap<Char, Node>()
    /**
     * Set only where a whole word ends; inner nodes stay null.
     */
    var word: String? = null
  }

  private val root = Node()

  init {
    for (word in words) {
      var node = root
      word.forEach { node = node.children.getOrPut(it) { Node() } }
      // Duplicate words land on the same node, and an empty word marks the root.
      node.word = word
    }
  }

  /**
   * The words that text starts with.
   */
  fun prefixesOf(text: String): List<String> {
    val result = arrayListOf<String>()
    var node = root
    for (char in text) {
      // Stops at the first character with no child. With the words "p", "pr" and "print", the text
      // "prin" gives ["p", "pr"].
      node = node.children[char] ?: break
      node.word?.let(result::add)
    }
    return result
  }

  /**
   * The words that start with prefix.
   */
  fun startingWith(prefix: String): List<String> {
    var node = root
    for (char in prefix) {
      node = node.children[char] ?: return emptyList()
    }
    val result = arrayListOf<String>()
    // Walks depth first with a stack, so results follow HashMap order, not the alphabet; the
    // prefix node's own word comes first.
    val stack = arrayListOf(node)
    while (stack.isNotEmpty()) {
      val next = stack.removeLast()
      next.word?.let(result::add)
      stack.addAll(next.children.values)
    }
    return result
  }
}
