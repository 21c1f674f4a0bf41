package org.jetbrains.completion.full.line.local.generation.generation

class FullLinePostprocessingConfig(val indentOptions: IndentOptions)

/**
 * How the file indents: a tab is tabSize columns wide, and indentation is written with tabs when
 * useTabs is set.
 */
class IndentOptions(val tabSize: Int = 4, val useTabs: Boolean = false) {
  /**
   * E.g. with tab size 4, "\t  " is 6 wide.
   */
  fun width(indent: String): Int = indent.sumOf { if (it == '\t') tabSize else 1 }

  /**
   * With tabs, a width of 6 is written as one tab and two spaces.
   */
  fun indent(width: Int): String = if (useTabs) "\t".repeat(width / tabSize) + " ".repeat(width % tabSize) else " ".repeat(width)
}
