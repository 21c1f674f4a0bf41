package org.jetbrains.plugins.gitlab.mergerequest.ui.editor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: every collect call starts a new upstream collection, so each collector gets its own
 * wrapper and transformation state.
 */
class GitLabMergeRequestEditorReviewFileViewModelImplSpecialFlow(
  private val upstream: Flow<Set<Int>>,
  private val viewModel: GitLabMergeRequestEditorReviewFileViewModelImpl,
) : Flow<Set<Int>> {
  // Upstream values reach the collector through a transforming wrapper bound to the view model.
  override suspend fun collect(collector: FlowCollector<Set<Int>>) {
    // Nothing is emitted here directly; every upstream set passes through the wrapper first.
    upstream.collect(UnsafeTransformCollector(collector, viewModel))
  }
}
