/*
 * Re-reads every managed Maven file into a MavenProjectsTree through one delegating suspend call,
 * returning the tree's update result.
 */
package org.jetbrains.idea.maven.project

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.util.progress.RawProgressReporter

import io.opentelemetry.api.trace.Span

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.updateAllManagedFiles(span: Span,
                            tree: MavenProjectsTree,
                            managedFiles :List<VirtualFile>,
                            force: Boolean,
                            projectReader : MavenProjectReader,
                            progressReporter : RawProgressReporter) : MavenProjectsTreeUpdateResult {

  // The literal true fills the tree's second update parameter on this all-files path, while force
  // is passed on as given.
  return tree.update(managedFiles, true, force, projectReader, progressReporter)
}
