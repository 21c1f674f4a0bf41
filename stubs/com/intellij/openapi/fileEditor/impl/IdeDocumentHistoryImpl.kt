// Stand-in for the IDE platform (the host program).
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.vfs.VirtualFile

class IdeDocumentHistoryImpl {
  class PlaceInfo(val file: VirtualFile, val caretPosition: RangeMarker?, val timeStamp: Long)
}
