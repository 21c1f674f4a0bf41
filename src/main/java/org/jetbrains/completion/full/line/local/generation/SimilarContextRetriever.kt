/*
 * Builds extra completion context by finding chunks of project files whose tokens resemble the end
 * of the current context. getSimilarContextIds takes the last chunkSize tokens or lines of the
 * context and compares their token set with the set used last time by Jaccard similarity. Only
 * when nothing is cached or the similarity falls below the threshold does computeSimilarContext
 * run. That step gathers candidate files from history, open editors and nearby directories, cuts
 * each file into scored chunks and keeps the best ones within a token budget. Per-file chunks and
 * per-file neighbour lists sit in two Caffeine caches, which dropChunksCache, dropDirCache and
 * dispose clear.
 */
package org.jetbrains.completion.full.line.local.generation

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.observable.util.whenDisposed
import com.intellij.openapi.progress.blockingContextToIndicator
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.text.EditDistance
import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import org.jetbrains.completion.full.line.FileType
import org.jetbrains.completion.full.line.RagFeatures
import org.jetbrains.completion.full.line.language.RAGSettings
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter
import org.jetbrains.completion.full.line.projectFilePath
import org.jetbrains.completion.full.line.tokenizer.Tokenizer

/**
 * One instance per project; the last comparison set and its result are shared by all calls on that
 * project.
 */
@Service(Service.Level.PROJECT)
class SimilarContextRetriever(private val project: Project) : Disposable {
    /**
     * Together with cachedSimilarContextIds this forms a one-entry cache, reused while new
     * contexts stay similar to this set.
     */
    private var cachedContextIdsSet: Set<Int> = emptySet()
    private var cachedSimilarContextIds = ContextWithFeatures()
    /**
     * Keyed by file alone, so a changed file keeps its old chunks until dropChunksCache, eviction
     * after 1024 files, or 5 minutes without access.
     */
    private val chunksCache: Cache<VirtualFile, List<RetrievedChunk>> = Caffeine.newBuilder()
        .maximumSize(1024)
        .expireAfterAccess(5, TimeUnit.MINUTES)
        .build()
    /**
     * Neighbour-file lists keyed by the project path of the file being completed; at most 10 such
     * lists are held.
     */
    private val vfCache: Cache<String, List<VirtualFile>> = Caffeine.newBuilder()
        .maximumSize(10)
        .expireAfterAccess(5, TimeUnit.MINUTES)
        .build()

    init {
        // The listener is removed again on disposal, so the file system does not keep reaching a
        // disposed service.
        val listener = RagVirtualFileListener(this)
        LocalFileSystem.getInstance().addVirtualFileListener(listener)
        whenDisposed {
            LocalFileSystem.getInstance().removeVirtualFileListener(listener)
        }
    }

    /**
     * Returns an empty result when the language has no model or RAG settings, the context is
     * shorter than minContextSize, there is no supporter, or fewer than chunkSize tokens or lines
     * can be compared. For example, with cacheSimilarityThreshold 0.8 and a similarity of 0.9 to
     * the previous set, the cached ids are returned unchanged, tagged with 0.9.
     */
    suspend fun getSimilarContextIds(file: PsiFile, language: Language, tokenizer: Tokenizer, contextIds: IntArray): SimilarContextRetrieverResult {
        val settings = FullLineLanguageSupporter.modelSettingsFor(language) ?: return SimilarContextRetrieverResult()
        val ragSettings = settings.ragSettings ?: return SimilarContextRetrieverResult()
        if (contextIds.size < ragSettings.minContextSize) return SimilarContextRetrieverResult()

        val supporter = FullLineLanguageSupporter.getInstance(language) ?: return SimilarContextRetrieverResult()

        // A marker may encode to several tokens; only the last id of each is taken as its
        // end-of-line id.
        val endOfLineMarkerIds = tokenizer.encodeMarkers(supporter.formatter.getEndOfLineMarkers())
        val tokensToCompare = getTokensToCompare(contextIds, ragSettings.chunkSize, ragSettings.chunkByTokens, endOfLineMarkerIds)
        // In line mode contextSize is the number of lines counted, so a context with fewer than
        // chunkSize line ends stops here.
        if (tokensToCompare.contextSize < ragSettings.chunkSize) return SimilarContextRetrieverResult()

        val tokensToCompareSet = tokensToCompare.ids.toSet()
        // On the first call the cached set is empty, so the similarity is 0 and a search always
        // runs.
        val cacheSimilarity = jaccardSimilarity(tokensToCompareSet, cachedContextIdsSet)

        // An earlier search that found no chunks leaves the ids empty, so the search is repeated
        // on every call until it finds some.
        if (cachedSimilarContextIds.ids.isEmpty() || cacheSimilarity < ragSettings.cacheSimilarityThreshold) {
            cachedSimilarContextIds = computeSimilarContext(ragSettings, file, tokenizer, tokensToCompareSet, endOfLineMarkerIds)
            cachedContextIdsSet = tokensToCompareSet
        }
        // The reported similarity is against the previous set, even when the result was just
        // recomputed.
        return cachedSimilarContextIds.withCacheSimilarity(cacheSimilarity)
    }

    class TokensToCompare(val ids: List<Int>, val contextSize: Int)

    suspend fun computeSimilarContext(
        ragSettings: RAGSettings,
        file: PsiFile,
        tokenizer: Tokenizer,
        contextIdsSet: Set<Int>,
        endOfLineMarkerIds: List<Int>
    ): ContextWithFeatures {
        /**
         * Collecting files touches PSI and indexes, so it runs in a read action; the indicator
         * bridge lets ProgressManager.checkCanceled inside it see coroutine cancellation.
         */
        val contextFiles = readAction { blockingContextToIndicator { getContextFiles(file, ragSettings) } }
        val chunks = arrayListOf<RetrievedChunk>()

        /**
         * Files come in insertion order (recently viewed, then opened, then nearest); once
         * maxChunksToRetrieve chunks are held, the remaining files are never read.
         */
        loop@ for (contextFile in contextFiles) {
            for (chunk in retrieveChunks(contextFile.file, tokenizer, ragSettings, endOfLineMarkerIds)) {
                checkCanceled()
                if (chunks.size < ragSettings.maxChunksToRetrieve) {
                    chunks.add(chunk.withJaccardSimilarity(contextIdsSet).withFileType(contextFile.type))
                } else {
                    break@loop
                }
            }
        }

        /**
         * Keeps chunks scoring above the threshold and no larger than ragMaxSize, best first, at
         * most maxChunksNumber, then within the total token budget. Example: ragMaxSize 100 and
         * sizes 40, 50, 30 give running totals 40, 90 and 120, so two chunks remain.
         */
        val rightNumberOfChunks = chunks.asSequence()
            .filter { it.score > ragSettings.chunksFilterThreshold }
            .filter { it.ids.size <= ragSettings.ragMaxSize }
            .sortedByDescending { it.score }
            .take(ragSettings.maxChunksNumber)
            .let { limitChunksNumber(it, ragSettings.ragMaxSize) }
            .toList()

        /**
         * Chunks are joined in score order, so the best match comes first in the returned ids.
         */
        val contextIds = concatenate(rightNumberOfChunks.map { it.ids })
        val features = RagFeatures(
            contextSize = contextIds.size,
            chunksNumber = rightNumberOfChunks.size,
            firstChunkType = rightNumberOfChunks.getOrNull(0)?.type,
            firstChunkScore = rightNumberOfChunks.getOrNull(0)?.score,
            secondChunkType = rightNumberOfChunks.getOrNull(1)?.type,
            secondChunkScore = rightNumberOfChunks.getOrNull(1)?.score,
            tokenizedChunk = splitToLines(contextIds, endOfLineMarkerIds).map { tokenizer.decode(it) }
        )
        return ContextWithFeatures(contextIds, features)
    }

    /**
     * Stops at the first chunk that would overflow the budget, even if a later, smaller chunk
     * would fit. The running total lives in the predicate, so the returned sequence must be
     * iterated only once.
     */
    private fun limitChunksNumber(chunks: Sequence<RetrievedChunk>, maxRagContextSize: Int): Sequence<RetrievedChunk> {
        var tokensNumber = 0
        return chunks.takeWhile {
            tokensNumber += it.size
            tokensNumber <= maxRagContextSize
        }
    }

    /**
     * n counts tokens when chunkByTokens is set and lines otherwise; contextSize is the full array
     * length or the number of lines seen.
     */
    fun getTokensToCompare(contextIds: IntArray, n: Int, chunkByTokens: Boolean, endOfLineMarkerIds: List<Int>): TokensToCompare {
        return if (chunkByTokens) {
            TokensToCompare(contextIds.takeLast(n), contextIds.size)
        } else {
            contextIds.takeLastLines(n, endOfLineMarkerIds)
        }
    }

    /**
     * The marker that brings the count to n is itself excluded. Example with n = 2 and [a, EOL, b,
     * EOL, c]: c, the last EOL and b are kept, and the earlier EOL stops the walk, giving [b, EOL,
     * c] with count 2. With fewer than n markers the whole array is kept and the count stays below
     * n.
     */
    private fun IntArray.takeLastLines(n: Int, endOfLineMarkerIds: List<Int>): TokensToCompare {
        var linesNumber = 0
        // Walks back from the end, counting line markers until n lines are seen
        val result = takeLastWhile {
            if (endOfLineMarkerIds.contains(it)) {
                linesNumber++
            }
            linesNumber < n
        }
        return TokensToCompare(result, linesNumber)
    }

    private suspend fun retrieveChunks(file: VirtualFile, tokenizer: Tokenizer, settings: RAGSettings, endOfLineMarkerIds: List<Int>): List<RetrievedChunk> {
        // A cache hit returns without taking a read action.
        chunksCache.getIfPresent(file)?.let {
            return it
        }
        return readAction {
            // The loader reads PSI and so runs inside the read action. A file without PSI or a
            // language supporter caches an empty list, so it is not retried until it is
            // invalidated.
            chunksCache.get(file) { key ->
                val psiFile = PsiManager.getInstance(project).findFile(key) ?: return@get emptyList()
                val supporter = FullLineLanguageSupporter.getInstance(psiFile.language) ?: return@get emptyList()

                val text = supporter.formatter.format(psiFile, psiFile.textRange)
                // The first token of the encoding is dropped before chunking.
                val ids = encodeWithoutFirst(tokenizer, text)
                // The encoded path plus newline is prepended to every chunk of the file but takes
                // no part in its score.
                val metaInfoIds = if (settings.addFilePaths) getChunkMetaInfoIds(tokenizer, key) else intArrayOf()
                if (settings.chunkByTokens) {
                    ids.chunkByTokens(metaInfoIds, settings)
                } else {
                    ids.chunkByLines(metaInfoIds, settings, endOfLineMarkerIds)
                }
            }
        }
    }

    /**
     * Windows of chunkSize tokens start every chunkStride tokens, each followed by up to
     * chunkContinuationSize tokens. Example: 10 tokens, size 4, stride 3 and continuation 2 give
     * windows at 0, 3, 6 and 9. The window at 6 has an empty continuation. The window at 9 is 1
     * token long, so dropLastChunk stops there. A stride of zero or less makes step throw.
     */
    private fun IntArray.chunkByTokens(metaInfoIds: IntArray, settings: RAGSettings): List<RetrievedChunk> {
        val results = arrayListOf<RetrievedChunk>()
        val step = settings.chunkStride
        for (start in indices step step) {
            val end = min(start + settings.chunkSize, this.size)
            if (settings.dropLastChunk && end - start < settings.chunkSize) {
                break
            }
            val midEnd = min(end + settings.chunkContinuationSize, this.size)
            results.add(RetrievedChunk(metaInfoIds, sliceArray(start until end), sliceArray(end until midEnd)))
        }
        return results
    }

    /**
     * Works like chunkByTokens, but counts whole lines from splitToLines for the window, stride
     * and continuation.
     */
    private fun IntArray.chunkByLines(metaInfoIds: IntArray, settings: RAGSettings, endOfLineMarkerIds: List<Int>): List<RetrievedChunk> {
        val results = arrayListOf<RetrievedChunk>()
        val lines = splitToLines(this, endOfLineMarkerIds)
        val step = settings.chunkStride
        for (start in lines.indices step step) {
            val end = min(start + settings.chunkSize, lines.size)
            if (settings.dropLastChunk && end - start < settings.chunkSize) {
                break
            }
            val midEnd = min(end + settings.chunkContinuationSize, lines.size)
            results.add(RetrievedChunk(metaInfoIds, concatenate(lines.subList(start, end)), concatenate(lines.subList(end, midEnd))))
        }
        return results
    }

    /**
     * Scores and file types are set by mutation, and each setter returns the same instance for
     * chaining.
     */
    class RetrievedChunk(
        metaInfoIds: IntArray,
        tokenIds: IntArray,
        continuationIds: IntArray,
        var score: Double = 0.0,
        var type: FileType? = null
    ) {
        /**
         * size counts the path, window and continuation tokens, so the ragMaxSize checks include
         * all three.
         */
        val ids: IntArray = metaInfoIds + tokenIds + continuationIds
        val size = ids.size
        /**
         * Only the window tokens form the set compared by Jaccard; path and continuation tokens do
         * not affect the score.
         */
        private val tokenIdsSet = IntOpenHashSet(tokenIds)

        fun withJaccardSimilarity(contextIdsSet: Set<Int>): RetrievedChunk {
            score = jaccardSimilarity(contextIdsSet, tokenIdsSet)
            return this
        }

        fun withFileType(fileType: FileType): RetrievedChunk {
            type = fileType
            return this
        }
    }

    /**
     * Each marker closes its line and stays in it, and a trailing part without a marker becomes
     * the last line. Example: [a, EOL, b] gives [a, EOL] and [b]; empty input gives no lines.
     */
    private fun splitToLines(ids: IntArray, markerIds: List<Int>): List<IntArray> {
        val result = arrayListOf<IntArray>()
        var lastSplitIndex = 0
        for (i in ids.indices) {
            if (markerIds.contains(ids[i])) {
                result.add(ids.sliceArray(lastSplitIndex..i))
                lastSplitIndex = i + 1
            }
        }
        if (lastSplitIndex < ids.size) {
            result.add(ids.sliceArray(lastSplitIndex until ids.size))
        }
        return result
    }

    /**
     * Unlike encodeWithoutFirst, this keeps the whole encoding of the path line.
     */
    private fun getChunkMetaInfoIds(tokenizer: Tokenizer, file: VirtualFile) = tokenizer.encode("${file.projectFilePath(project)}\n")

    /**
     * The defaults stand for "no retrieved context".
     */
    class SimilarContextRetrieverResult(val ids: IntArray = IntArray(0), val cacheSimilarity: Double? = null, val features: RagFeatures? = null)
    class ContextWithFeatures(val ids: IntArray = IntArray(0), val features: RagFeatures? = null) {
        fun withCacheSimilarity(similarity: Double) = SimilarContextRetrieverResult(ids, similarity, features)
    }

    /**
     * Because results go into a linked set, a file found by several sources keeps the type and
     * position of the first source that added it.
     */
    private data class VirtualFileWithType(val file: VirtualFile, val type: FileType) {
        // Identity is the file alone, so the same file found by several sources is kept once
        override fun hashCode(): Int = file.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as VirtualFileWithType
            return file == other.file
        }
    }

    /**
     * The file being completed may come back from any source and is only removed at the end, by
     * project path, when fromTheSameFile is off.
     */
    private fun getContextFiles(file: PsiFile, ragSettings: RAGSettings): Collection<VirtualFileWithType> {
        val result = linkedSetOf<VirtualFileWithType>()
        ProgressManager.checkCanceled()
        val filesFilter = getFilesFilter(file, ragSettings)
        addRecentlyViewedFiles(result, filesFilter)
        ProgressManager.checkCanceled()
        val filePath = file.projectFilePath()
        addOpenedFiles(result, filePath, filesFilter)
        ProgressManager.checkCanceled()
        addNearestFiles(result, file, ragSettings.filesTraversingLimit, filesFilter)
        ProgressManager.checkCanceled()
        return if (ragSettings.fromTheSameFile) result
        else {
            result.filter { it.file.projectFilePath(project) != filePath }
        }
    }

    private fun addRecentlyViewedFiles(
        collection: MutableCollection<VirtualFileWithType>,
        filesFilter: (VirtualFile) -> Boolean
    ) {
        // History entries older than HISTORY_TIME_LIMIT are skipped; the rest keep the history
        // order.
        val backPlaces = IdeDocumentHistory.getInstance(project).backPlaces
        collection.addAll(
            backPlaces.asSequence()
                .filter { (System.currentTimeMillis() - it.timeStamp).milliseconds < HISTORY_TIME_LIMIT }
                .map { it.file }
                .filter { filesFilter(it) }
                .map { VirtualFileWithType(it, FileType.RecentlyViewed) }
        )
    }

    private fun addOpenedFiles(
        collection: MutableCollection<VirtualFileWithType>,
        filePath: String,
        filesFilter: (VirtualFile) -> Boolean
    ) {
        // Open files are ordered by how closely their project paths match the current file's path,
        // closest first.
        val openFiles = FileEditorManager.getInstance(project).openFiles
        collection.addAll(
            openFiles.asSequence()
                .filter { filesFilter(it) }
                .sortedByDescending {
                    val projectFilePath = it.projectFilePath(project)
                    getSimilarity(projectFilePath, filePath)
                }
                .map { VirtualFileWithType(it, FileType.Opened) }
        )
    }

    /**
     * Accepts a file only if it has the same language, or an additional language when these are
     * enabled, is under MAX_FILE_SIZE bytes, and is in project content.
     */
    private fun getFilesFilter(file: PsiFile, ragSettings: RAGSettings): (VirtualFile) -> Boolean {
        return { vf ->
            val psiFile = PsiManager.getInstance(project).findFile(vf)
            val language = psiFile?.language
            (language == file.language || (ragSettings.useAdditionalLanguages && ragSettings.additionalLanguages.contains(language))) &&
                vf.length < MAX_FILE_SIZE &&
                ProjectFileIndex.getInstance(project).isInContent(vf)
        }
    }

    private fun addNearestFiles(
        collection: MutableCollection<VirtualFileWithType>,
        file: PsiFile,
        filesTraversingLimit: Int,
        filesFilter: (VirtualFile) -> Boolean
    ) {
        // The list is reused for 5 minutes per current file, so new neighbours appear only after
        // expiry or dropDirCache.
        val nearestFiles = vfCache.get(file.projectFilePath()) {
            getProjectFiles(file, filesTraversingLimit, filesFilter)
        }
        collection.addAll(nearestFiles.map { VirtualFileWithType(it, FileType.Nearest) })
    }

    /**
     * Walks directories from the file's parent through traverseAllDirectoriesFrom while they are
     * in content, and lists each directory's children by name similarity to the file. Because the
     * pipeline is lazy, take stops the walk once filesTraversingLimit files pass the filters.
     */
    private fun getProjectFiles(file: PsiFile, filesTraversingLimit: Int, filesFilter: (VirtualFile) -> Boolean): List<VirtualFile> {
        val fileIndex = ProjectFileIndex.getInstance(project)
        return file.virtualFile.name.let { fileName ->
            file.virtualFile.parent.traverseAllDirectoriesFrom { fileIndex.isInContent(it) }
                .flatMap { dir -> dir.children.sortedByDescending { getSimilarity(it.name, fileName) }.asSequence() }
                .filter { it.isFile }
                .filter { filesFilter(it) }
        }.take(filesTraversingLimit).toList()
    }

    /**
     * One minus the edit distance divided by the longer length. Example: "a.kt" and "b.kt" differ
     * by 1 in 4, giving 0.75. Two empty strings give 0.
     */
    @Suppress("UnstableApiUsage")
    fun getSimilarity(str1: String, str2: String): Double {
        ProgressManager.checkCanceled()
        val maxLength = max(str1.length, str2.length)
        return if (maxLength == 0) 0.0
        else (maxLength * 1.0 - EditDistance.optimalAlignment(str1, str2, true, 100)) / maxLength
    }

    /**
     * The next retrieval for this file reads, tokenizes and chunks it again.
     */
    fun dropChunksCache(file: VirtualFile) {
        chunksCache.invalidate(file)
    }

    /**
     * Drops the neighbour lists keyed by the files directly inside dir; subdirectories are
     * skipped.
     */
    fun dropDirCache(dir: VirtualFile) {
        for (file in dir.children) {
            if (file.isDirectory) continue
            vfCache.invalidate(file.projectFilePath(project))
        }
    }

    /**
     * Resets the one-entry cache as well as both Caffeine caches.
     */
    override fun dispose() {
        cachedContextIdsSet = emptySet()
        cachedSimilarContextIds = ContextWithFeatures()
        chunksCache.invalidateAll()
        vfCache.invalidateAll()
    }

    companion object {
        /**
         * Compared with VirtualFile.length, so the limit is in bytes: 50 KiB.
         */
        const val MAX_FILE_SIZE = 50 * 1024

        val HISTORY_TIME_LIMIT = 30.minutes

        fun getInstance(project: Project): SimilarContextRetriever {
            return project.service<SimilarContextRetriever>()
        }

        /**
         * An empty encoding yields an empty array, since the range 1 until 0 is empty.
         */
        private fun encodeWithoutFirst(tokenizer: Tokenizer, string: String): IntArray {
            return tokenizer.encode(string).let { it.sliceArray(1 until it.size) }
        }

        /**
         * Each marker must encode to at least one id, as last() throws on an empty array.
         */
        fun Tokenizer.encodeMarkers(markers: List<String>): List<Int> {
            return markers.map { t -> encode(t).last() }
        }

        /**
         * Example: {1, 2, 3} and {2, 3, 4} share 2 of 4 distinct ids, giving 0.5. Two empty sets
         * give 0.
         */
        private fun jaccardSimilarity(contextIds: Set<Int>, tokenIds: Set<Int>): Double {
            val intersection = tokenIds.intersect(contextIds).size
            val union = tokenIds.union(contextIds).size
            return if (union == 0) 0.0 else intersection.toDouble() / union
        }

        /**
         * Both the general RAG flag and the Jaccard flag must be on.
         */
        fun isEnabledFor(language: Language): Boolean {
            val settings = FullLineLanguageSupporter.modelSettingsFor(language) ?: return false
            return settings.ragEnabled && settings.ragSettings.jaccardRagEnabled
        }
    }
}
