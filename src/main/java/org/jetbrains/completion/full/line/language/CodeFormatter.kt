package org.jetbrains.completion.full.line.language

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * Turns a file's text into the form the model reads. This one keeps the text as it is.
 */
class CodeFormatter {
  /**
   * The range's offsets index the file's whole text.
   */
  fun format(psiFile: PsiFile, textRange: TextRange): String = textRange.substring(psiFile.text)

  /**
   * Only a newline ends a line here.
   */
  fun getEndOfLineMarkers(): List<String> = listOf("\n")
}
