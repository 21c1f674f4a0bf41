/*
 * Drops obsolete files from a MavenProjectsTree as a suspend extension on a coroutine scope,
 * handing all of the work to the tree itself.
 */
package org.jetbrains.idea.maven.project

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.progress.RawProgressReporter

import io.opentelemetry.api.trace.Span

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.deleteObsoleteFiles(span: Span,
                          tree: MavenProjectsTree,
                          projectReader : MavenProjectReader,
                          obsoleteFiles : Collection<VirtualFile>,
                          progressReporter : RawProgressReporter) : MavenProjectsTreeUpdateResult?
{
  // The nullable result of tree.delete goes back to the caller unchanged.
  return tree.delete(projectReader, obsoleteFiles, progressReporter)
}
