package org.jetbrains.completion.full.line.local

import org.jetbrains.completion.full.line.RagFeatures
import org.jetbrains.completion.full.line.RecentContextFeatures
import org.jetbrains.completion.full.line.local.generation.generation.FullLineGeneration

/**
 * One completion with what the search and the context retrievers tell of it. Times are in
 * milliseconds.
 */
class CompletionResult(
  val text: String,
  val suffix: String,
  val info: FullLineGeneration.Suggestion,
  val cacheHit: Boolean,
  val cacheExtension: Int,
  val stepDurations: List<Long>,
  val ragComputationTime: Long?,
  val ragFeatures: RagFeatures?,
  val ragCacheSimilarity: Double?,
  val recentContextComputationTime: Long?,
  val recentContextFeatures: RecentContextFeatures?,
  val fimContextSize: Int?,
  val fimFeatures: Map<String, Any>?,
)

/**
 * The input scheme the model was trained with.
 */
data class ModelSchema(val name: String)
