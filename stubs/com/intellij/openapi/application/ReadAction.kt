// Stand-in for the IDE platform (the host program): there is no write lock to wait for, so a read
// action runs its block at once, with the coroutine's job visible to ProgressManager.checkCanceled.
package com.intellij.openapi.application

import com.intellij.openapi.progress.ProgressManager
import kotlinx.coroutines.Job
import kotlin.coroutines.coroutineContext

suspend fun <T> readAction(action: () -> T): T = ProgressManager.withJob(coroutineContext[Job], action)
