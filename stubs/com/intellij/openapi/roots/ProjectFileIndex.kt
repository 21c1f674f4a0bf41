// Stand-in for the IDE platform (the host program): the project's content is its base directory.
package com.intellij.openapi.roots

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex(private val project: Project) {
  fun isInContent(file: VirtualFile): Boolean = file.ioFile.startsWith(project.basePath)

  companion object {
    fun getInstance(project: Project): ProjectFileIndex = project.service()
  }
}
