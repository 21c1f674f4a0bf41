/*
 * A cold flow that maps recent places to tokenized chunks and skips those without text. Nothing
 * runs until collect: each collection wraps the caller's collector in a MapNotNullCollector and
 * replays the upstream through it. When a downstream operator such as takeWhile stops, the
 * remaining places are never formatted or tokenized.
 */
package org.jetbrains.completion.full.line.local.generation

import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl.PlaceInfo
import com.intellij.psi.PsiFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.RAGSettings
import org.jetbrains.completion.full.line.local.generation.RecentContextRetriever.RecentChunk
import org.jetbrains.completion.full.line.tokenizer.Tokenizer

class MapNotNullFlow(
    private val upstream: Flow<PlaceInfo>,
    private val file: PsiFile,
    private val ragSettings: RAGSettings,
    private val formatter: CodeFormatter,
    private val retriever: RecentContextRetriever,
    private val tokenizer: Tokenizer,
) : Flow<RecentChunk> {

    override suspend fun collect(collector: FlowCollector<RecentChunk>) {
        val downstream = MapNotNullCollector(collector, file, ragSettings, formatter, retriever, tokenizer)
        upstream.collect(downstream)
    }
}
