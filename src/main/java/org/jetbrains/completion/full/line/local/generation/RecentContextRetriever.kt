/*
 * Builds retrieval context from places the user recently visited or edited in other files of the
 * project. IDE history is merged into a small cache keyed by file path, and the newest valid
 * places are read back. Each place becomes a few formatted lines around its caret and is
 * tokenized. Chunks are kept newest first until the token budget from the language's RAG settings
 * is used up. The result carries the joined ids plus the token count, the chunk count and the age
 * of the newest chunk.
 */
package org.jetbrains.completion.full.line.local.generation

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.lang.Language
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl.PlaceInfo
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import org.jetbrains.completion.full.line.RecentContextFeatures
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.RAGSettings
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter
import org.jetbrains.completion.full.line.tokenizer.Tokenizer

@Service(Service.Level.PROJECT)
class RecentContextRetriever {
    suspend fun getContextIds(
        file: PsiFile,
        language: Language,
        tokenizer: Tokenizer,
    ): RecentContextRetrieverResult {
        // A language without model settings or a formatter gets the default result: no ids and
        // null features.
        val modelSettings = FullLineLanguageSupporter.modelSettingsFor(language) ?: return RecentContextRetrieverResult()
        val formatter = FullLineLanguageSupporter.getInstance(language)?.formatter ?: return RecentContextRetrieverResult()

        val ragSettings = modelSettings.ragSettings
        val recentPlaces = getRecentPlaces(file, ragSettings.recentContextMaxChunksNumber)
        val placesIdsList = retrieveChunks(recentPlaces, ragSettings, file, formatter, tokenizer)

        val ids = placesIdsList.map { it.ids }.concatenate()

        val chunksNumber = placesIdsList.size
        // Milliseconds since the newest kept place, because the places arrive sorted newest first;
        // null when no chunk survived.
        val snippetFreshness = placesIdsList.firstOrNull()?.placeInfo?.let { System.currentTimeMillis() - it.timeStamp }

        return RecentContextRetrieverResult(
            ids,
            RecentContextFeatures(ids.size, chunksNumber, snippetFreshness),
        )
    }

    /**
     * Refreshes the cache from history, then returns at most maxChunksNumber places, newest first,
     * leaving out the file being completed and any place whose caret marker is missing or invalid.
     */
    private suspend fun getRecentPlaces(file: PsiFile, maxChunksNumber: Int): List<PlaceInfo> = readAction {
        cachedRecentPlaces.update(file)
        return@readAction this.cachedRecentPlaces.asMap()
            .values
            .filter { it.file != file.virtualFile && it.caretPosition?.isValid == true }
            .sortedByDescending { it.timeStamp }
            .take(maxChunksNumber)
    }

    private fun Cache<String, PlaceInfo>.update(file: PsiFile) {
        val history = IdeDocumentHistory.getInstance(file.project)

        // Only history entries newer than everything already cached are merged; an empty cache
        // yields 0, so every entry qualifies.
        val maxTimestamp = this.asMap().values.maxOfOrNull { it.timeStamp } ?: 0L

        (history.forwardPlaces + history.backPlaces + history.changePlaces)
            .filter { it.timeStamp > maxTimestamp }
            .sortedByDescending { it.timeStamp }
            .distinctBy { it.file }
            .reversed()
            .forEach {
                // distinctBy after the descending sort keeps each file's newest place, and
                // reversing writes them oldest first, so a newer place replaces an older one
                // cached under the same path.
                this.put(it.file.path, it)
            }
    }

    /**
     * Holds up to 8 places, one per file path; an entry expires 24 hours (24 * 60 minutes) after
     * its last access.
     */
    val cachedRecentPlaces = Caffeine
        .newBuilder()
        .maximumSize(8)
        .expireAfterAccess(24 * 60, TimeUnit.MINUTES)
        .build<String, PlaceInfo>()

    private suspend fun retrieveChunks(
        placesCollection: Collection<PlaceInfo>,
        ragSettings: RAGSettings,
        file: PsiFile,
        formatter: CodeFormatter,
        tokenizer: Tokenizer,
    ): List<RecentChunk> = MapNotNullFlow(placesCollection.asFlow(), file, ragSettings, formatter, this, tokenizer)
        .takeRightTokensAmount(ragSettings.recentContextMaxSize).toList()

    // Drops the tail of the flow once the total number of tokens reaches leftSpace
    private fun Flow<RecentChunk>.takeRightTokensAmount(leftSpace: Int): Flow<RecentChunk> {
        // Example with budget 100 and chunks of 40, 50 and 30 tokens: the counter goes 60, 10,
        // then -20, so the first two are kept. A chunk that leaves exactly 0 is also dropped,
        // because the test is strictly greater than zero.
        var spaceLeft = leftSpace

        return this.takeWhile {
            spaceLeft -= it.ids.size
            spaceLeft > 0
        }
    }

    /**
     * The lines around the place's caret, in the formatter's form; null when the place's file has
     * no PSI or no caret.
     */
    fun PlaceInfo.chunkText(file: PsiFile, ragSettings: RAGSettings, formatter: CodeFormatter): String? {
        val placeFile = PsiManager.getInstance(file.project).findFile(this.file) ?: return null
        val offset = caretPosition?.startOffset ?: return null
        val text = formatter.format(placeFile, placeFile.textRange)
        return text.getChunk(offset, ragSettings.recentContextChunkLines, formatter.getEndOfLineMarkers()).first
    }

    fun String.getChunk(
        offset: Int,
        nLines: Int,
        endOfLineMarkers: List<String>,
    ): Pair<String, Int> {
        // Example: in "a\nb\nc\nd\ne" with offset 4 (on c), nLines 1 and marker "\n", start walks
        // back to 3 then 1 and end walks forward to 5 then 7. That gives "\nb\nc\nd" with caret
        // offset 3, including the leading marker but not the trailing one.
        val chunkStartOffset = skipLines(offset, nLines, endOfLineMarkers, false).coerceAtLeast(0)
        val chunkEndOffset = skipLines(offset, nLines, endOfLineMarkers, true).coerceAtMost(this.length)

        val newCaretOffset = offset - chunkStartOffset
        val newText = substring(chunkStartOffset, chunkEndOffset)

        return Pair(newText, newCaretOffset)
    }

    // Moves from offset over up to n + 1 end-of-line markers in the given direction
    private fun String.skipLines(offset: Int, n: Int, endOfLineMarkers: List<String>, forward: Boolean): Int {
        // Each step searches from one character past the current index, so a marker at the offset
        // itself is not counted. When no further marker exists, the walk stops at the last marker
        // found, or at the offset if none was found.
        var index = offset

        (0..n).forEach { _ ->
            val idx = if (forward) {
                this.indexOfAny(endOfLineMarkers, startIndex = index + 1)
            } else {
                this.lastIndexOfAny(endOfLineMarkers, startIndex = index - 1)
            }

            if (idx == -1) {
                return index
            }
            index = idx
        }

        return index
    }

    class RecentContextRetrieverResult(
        val ids: IntArray = intArrayOf(),
        val features: RecentContextFeatures? = null,
    )

    class RecentChunk(val placeInfo: PlaceInfo, val ids: IntArray)

    companion object {
        fun isEnabledFor(language: Language): Boolean {
            val ragSettings = FullLineLanguageSupporter.modelSettingsFor(language) ?: return false
            // Both the RAG switch and the recent-context switch must be on; a language without
            // model settings counts as off.
            return ragSettings.ragEnabled && ragSettings.ragSettings.recentContextEnabled
        }

        fun getInstance(project: Project): RecentContextRetriever = project.service()
    }
}
