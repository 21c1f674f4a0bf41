package org.jetbrains.completion.full.line.local.generation

import com.intellij.openapi.vfs.VirtualFileEvent
import com.intellij.openapi.vfs.VirtualFileListener

/**
 * A changed file loses its cached chunks. A created or deleted file changes its directory, so the
 * nearest-file lists of that directory's files are dropped too.
 */
class RagVirtualFileListener(private val retriever: SimilarContextRetriever) : VirtualFileListener {
  override fun contentsChanged(event: VirtualFileEvent) = retriever.dropChunksCache(event.file)

  /**
   * A new file has no cached chunks yet, so only its directory's lists are dropped.
   */
  override fun fileCreated(event: VirtualFileEvent) {
    // A file with no parent has no directory to drop.
    event.file.parent?.let(retriever::dropDirCache)
  }

  override fun fileDeleted(event: VirtualFileEvent) {
    retriever.dropChunksCache(event.file)
    event.file.parent?.let(retriever::dropDirCache)
  }
}
