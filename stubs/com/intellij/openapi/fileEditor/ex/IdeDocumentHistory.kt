// Stand-in for the IDE platform (the host program): the places the user visited and changed.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl.PlaceInfo
import com.intellij.openapi.project.Project

class IdeDocumentHistory {
  val backPlaces: MutableList<PlaceInfo> = mutableListOf()
  val forwardPlaces: MutableList<PlaceInfo> = mutableListOf()
  val changePlaces: MutableList<PlaceInfo> = mutableListOf()

  companion object {
    fun getInstance(project: Project): IdeDocumentHistory = project.service()
  }
}
