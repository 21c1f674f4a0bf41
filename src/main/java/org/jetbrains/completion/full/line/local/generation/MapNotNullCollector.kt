/*
 * Turns each recent editor place into a tokenized chunk for the downstream collector, and drops
 * places whose chunk text comes back null. Finding and formatting the place's file runs inside a
 * read action, and tokenizing runs after that action ends.
 */
package org.jetbrains.completion.full.line.local.generation

import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl.PlaceInfo
import com.intellij.psi.PsiFile
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.RAGSettings
import org.jetbrains.completion.full.line.local.generation.RecentContextRetriever.RecentChunk
import org.jetbrains.completion.full.line.tokenizer.Tokenizer

class MapNotNullCollector(
    private val downstream: FlowCollector<RecentChunk>,
    private val file: PsiFile,
    private val ragSettings: RAGSettings,
    private val formatter: CodeFormatter,
    private val retriever: RecentContextRetriever,
    private val tokenizer: Tokenizer,
) : FlowCollector<PlaceInfo> {

    override suspend fun emit(value: PlaceInfo) {
        val chunkText = readAction { with(retriever) { value.chunkText(file, ragSettings, formatter) } }

        val chunk = chunkText?.let { RecentChunk(value, tokenizer.encode(it)) }

        // A null chunk is skipped, so downstream may receive fewer items than upstream sent.
        if (chunk != null) {
            downstream.emit(chunk)
        }
    }
}
