package org.jetbrains.completion.full.line

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

/**
 * The path relative to the project's base directory.
 */
fun VirtualFile.projectFilePath(project: Project): String = path.removePrefix(project.basePath).removePrefix("/")

/**
 * The same path, taken from the PSI file's virtual file; e.g. base /p and file /p/src/A.kt give
 * src/A.kt.
 */
fun PsiFile.projectFilePath(): String = virtualFile.projectFilePath(project)
