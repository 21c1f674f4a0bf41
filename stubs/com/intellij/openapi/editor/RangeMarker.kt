// Stand-in for the IDE platform (the host program): a caret position in a file.
package com.intellij.openapi.editor

import com.intellij.openapi.vfs.VirtualFile

/**
 * The offset stays fixed here. IntelliJ's markers move with edits.
 */
class RangeMarker(private val file: VirtualFile, val startOffset: Int) {
  val isValid: Boolean get() = file.isValid && startOffset <= file.ioFile.readText().length
}
