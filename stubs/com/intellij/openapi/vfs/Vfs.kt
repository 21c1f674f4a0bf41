// Stand-in for the IDE platform (the host program): virtual files over real files on disk, and the
// file system that tells its listeners about changes.
package com.intellij.openapi.vfs

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class VirtualFile(file: File) {
  val ioFile: File = file.absoluteFile
  val path: String get() = ioFile.path
  val name: String get() = ioFile.name
  val parent: VirtualFile? get() = ioFile.parentFile?.let(::VirtualFile)
  val children: Array<VirtualFile> get() = ioFile.listFiles().orEmpty().sortedBy { it.name }.map(::VirtualFile).toTypedArray()
  val isDirectory: Boolean get() = ioFile.isDirectory
  val length: Long get() = ioFile.length()
  val isValid: Boolean get() = ioFile.exists()

  override fun equals(other: Any?): Boolean = other is VirtualFile && other.path == path

  override fun hashCode(): Int = path.hashCode()

  override fun toString(): String = path
}

val VirtualFile.isFile: Boolean get() = isValid && !isDirectory

class VirtualFileEvent(val file: VirtualFile)

interface VirtualFileListener {
  fun contentsChanged(event: VirtualFileEvent) = Unit

  fun fileCreated(event: VirtualFileEvent) = Unit

  fun fileDeleted(event: VirtualFileEvent) = Unit
}

class LocalFileSystem {
  private val listeners = CopyOnWriteArrayList<VirtualFileListener>()

  /**
   * The disk is checked on every call, so a newly written file is found at once. The platform
   * answers from its VFS snapshot and may need a refresh first.
   */
  fun findFileByPath(path: String): VirtualFile? = File(path).takeIf { it.exists() }?.let(::VirtualFile)

  fun addVirtualFileListener(listener: VirtualFileListener) = listeners.add(listener)

  fun removeVirtualFileListener(listener: VirtualFileListener) = listeners.remove(listener)

  // The host calls these when it sees a file change on disk.
  fun fireContentsChanged(file: VirtualFile) = listeners.forEach { it.contentsChanged(VirtualFileEvent(file)) }

  fun fireFileCreated(file: VirtualFile) = listeners.forEach { it.fileCreated(VirtualFileEvent(file)) }

  fun fireFileDeleted(file: VirtualFile) = listeners.forEach { it.fileDeleted(VirtualFileEvent(file)) }

  companion object {
    private val instance = LocalFileSystem()

    fun getInstance(): LocalFileSystem = instance
  }
}
