// Stand-in for the IDE platform (the host program): a PSI file is a file's text and language.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isFile

class PsiFile(val project: Project, val virtualFile: VirtualFile) {
  val language: Language = Language.forFileName(virtualFile.name)
  /**
   * This reads from disk on every call, unlike IntelliJ's cached PSI.
   */
  val text: String get() = virtualFile.ioFile.readText()
  val textRange: TextRange get() = TextRange(0, text.length)
}

class PsiManager(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? = if (file.isFile) PsiFile(project, file) else null

  companion object {
    fun getInstance(project: Project): PsiManager = project.service()
  }
}
