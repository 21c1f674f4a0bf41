// Stand-in for the IDE platform (the host program): the files open in editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class FileEditorManager {
  val openFiles: MutableList<VirtualFile> = mutableListOf()

  companion object {
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
