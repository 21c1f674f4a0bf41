package org.jetbrains.completion.full.line

/**
 * Where a similar chunk's file was found: in the recent history, among the open files, or near the
 * current file.
 */
enum class FileType { RecentlyViewed, Opened, Nearest }

/**
 * The recent-context figures reported with one request.
 */
class RecentContextFeatures(val contextSize: Int, val chunksNumber: Int, val snippetFreshness: Long?)

/**
 * What the similar-context retriever reports with one request, for each of its two best chunks.
 */
class RagFeatures(
  val contextSize: Int,
  val chunksNumber: Int,
  val firstChunkType: FileType?,
  val firstChunkScore: Double?,
  val secondChunkType: FileType?,
  val secondChunkScore: Double?,
  val tokenizedChunk: List<String>,
)
