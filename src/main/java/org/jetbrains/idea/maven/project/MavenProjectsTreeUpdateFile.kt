/*
 * Updates one project file through a MavenProjectsTreeUpdater by wrapping it in a one-element list
 * of update specs.
 */
package org.jetbrains.idea.maven.project

import com.intellij.openapi.vfs.VirtualFile

import io.opentelemetry.api.trace.Span

import kotlin.collections.listOf

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.updateProjectFile(span: Span, updater : MavenProjectsTreeUpdater, file : VirtualFile, forceRead :Boolean) {
  // forceRead travels inside the UpdateSpec rather than as its own argument.
  updater.updateProjects(listOf(MavenProjectsTreeUpdater.UpdateSpec(file, forceRead)))
}
