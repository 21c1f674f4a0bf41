package org.jetbrains.completion.full.line.request

import org.jetbrains.completion.full.line.RagFeatures
import org.jetbrains.completion.full.line.RecentContextFeatures

/**
 * What a completion request sends to the model: the file context up to the caret, the typed
 * prefix of the line (suffix), and the smart-context blocks with their features. Times are in
 * milliseconds.
 */
class FullLineCompletionInput(
  val fileContext: IntArray,
  val suffix: String,
  val metaInfo: IntArray = IntArray(0),
  val fimContext: IntArray? = null,
  val fimContextSize: Int? = null,
  val fimFeatures: Map<String, Any>? = null,
  val ragContext: IntArray? = null,
  val ragFeatures: RagFeatures? = null,
  val ragCacheSimilarity: Double? = null,
  val ragComputationTime: Long? = null,
  val recentContext: IntArray? = null,
  val recentContextFeatures: RecentContextFeatures? = null,
  val recentContextComputationTime: Long? = null,
)
