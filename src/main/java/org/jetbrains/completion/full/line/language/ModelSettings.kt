/*
 * Groups the per-language switches for context retrieval. ModelSettings holds whether retrieval is
 * on and one RAGSettings value. RAGSettings is a data class with read-only fields, so changing a
 * single field means replacing the whole value, for example through copy.
 */
package org.jetbrains.completion.full.line.language

import com.intellij.lang.Language

/**
 * FullLineLanguageSupporter.modelSettingsFor hands out this same instance, so assigning either var
 * changes what every later caller sees for that language.
 */
class ModelSettings(
  var ragEnabled: Boolean = true,
  var ragSettings: RAGSettings = RAGSettings(),
)

/**
 * Settings of both context retrievers. Sizes are in tokens, except chunkSize, chunkStride and
 * chunkContinuationSize, which count lines unless chunkByTokens is set.
 */
data class RAGSettings(
  val jaccardRagEnabled: Boolean = true,
  val minContextSize: Int = 16,
  val chunkByTokens: Boolean = false,
  val chunkSize: Int = 3,
  val chunkStride: Int = 1,
  val chunkContinuationSize: Int = 1,
  val dropLastChunk: Boolean = false,
  val addFilePaths: Boolean = true,
  val cacheSimilarityThreshold: Double = 0.9,
  val maxChunksToRetrieve: Int = 1000,
  val chunksFilterThreshold: Double = 0.1,
  val maxChunksNumber: Int = 4,
  val ragMaxSize: Int = 512,
  val fromTheSameFile: Boolean = false,
  val useAdditionalLanguages: Boolean = false,
  val additionalLanguages: List<Language> = emptyList(),
  val filesTraversingLimit: Int = 100,
  val recentContextEnabled: Boolean = true,
  val recentContextMaxChunksNumber: Int = 4,
  val recentContextMaxSize: Int = 512,
  val recentContextChunkLines: Int = 2,
)
