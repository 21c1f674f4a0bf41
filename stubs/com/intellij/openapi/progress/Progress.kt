// Stand-in for the IDE platform (the host program): cancellation checks against the coroutine job.
package com.intellij.openapi.progress

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class ProgressManager {
  companion object {
    private val currentJob = ThreadLocal<Job?>()

    fun checkCanceled() {
      currentJob.get()?.ensureActive()
    }

    fun <T> withJob(job: Job?, action: () -> T): T {
      val previous = currentJob.get()
      currentJob.set(job)
      try {
        return action()
      }
      finally {
        currentJob.set(previous)
      }
    }
  }
}

suspend fun checkCanceled() = currentCoroutineContext().ensureActive()

/**
 * This stub simply runs the action, without the platform's bridge to a progress indicator.
 */
fun <T> blockingContextToIndicator(action: () -> T): T = action()
