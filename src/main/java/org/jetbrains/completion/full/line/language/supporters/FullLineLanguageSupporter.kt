/*
 * Maps a language to its one supporter object, which carries the formatter, the multiline
 * post-processor and the model settings. Lookup compares the given Language for equality against a
 * fixed list, and that list holds only Kotlin.
 */
package org.jetbrains.completion.full.line.language.supporters

import com.intellij.lang.Language
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.ModelSettings
import org.jetbrains.completion.full.line.language.MultilinePostProcessor

class FullLineLanguageSupporter(val language: Language, val modelSettings: ModelSettings = ModelSettings()) {
  val formatter = CodeFormatter()

  val multilinePostProcessor = MultilinePostProcessor()

  companion object {
    // The languages this program completes, one supporter each.
    private val supporters = listOf(FullLineLanguageSupporter(Language("kotlin")))

    // Returns null for any language not in the list; if two entries matched, the first would win.
    fun getInstance(language: Language): FullLineLanguageSupporter? = supporters.find { it.language == language }

    fun getInstanceOrThrow(language: Language): FullLineLanguageSupporter =
      getInstance(language) ?: throw IllegalArgumentException("No full line supporter for language ${language.id}")

    fun modelSettingsFor(language: Language): ModelSettings? = getInstance(language)?.modelSettings
  }
}
