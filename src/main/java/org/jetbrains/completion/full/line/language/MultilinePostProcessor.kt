package org.jetbrains.completion.full.line.language

import org.jetbrains.completion.full.line.local.generation.generation.IndentOptions
import org.jetbrains.completion.full.line.tokenizer.Tokenizer

class MultilinePostProcessor {
  /**
   * The indentation of the line the caret is on, which is the last line of the file context.
   */
  fun getStartIndent(tokenizer: Tokenizer, fileContextIds: IntArray): String =
    tokenizer.decode(fileContextIds).substringAfterLast('\n').takeWhile { it == ' ' || it == '\t' }

  /**
   * The first line continues the caret's line and stays as it is. The lines after it keep their
   * depth relative to the shallowest of them, which is placed at startIndent, written as
   * indentOptions says.
   */
  fun processMultilineSuggestion(text: String, startIndent: String, indentOptions: IndentOptions): String {
    // lines() splits on \n, \r\n and \r alike, while the join below writes \n only.
    val lines = text.lines()
    val following = lines.drop(1).map { line -> indentOptions.width(line.takeWhile { it == ' ' || it == '\t' }) to line.trimStart() }
    // Blank lines do not count toward the base; with no non-blank line it is 0.
    val base = following.filter { it.second.isNotEmpty() }.minOfOrNull { it.first } ?: 0
    val start = indentOptions.width(startIndent)
    // E.g. start 4, lines at 8 and 12 with base 8 become 4 and 8; blank lines lose their
    // whitespace.
    val reindented = following.map { (width, line) -> if (line.isEmpty()) "" else indentOptions.indent(start + width - base) + line }
    return (listOf(lines.first()) + reindented).joinToString("\n")
  }
}
