/*
 * Defines the contract for a model backend that is started with launch, checked with isAlive and
 * stopped with shutdown, and that hands out sessions built from a generation config, which first
 * prefill the context and then return log distributions for token sequences.
 */
package org.jetbrains.completion.full.line.local.generation.model

import org.jetbrains.completion.full.line.local.generation.generation.FullLineCacheInfo
import org.jetbrains.completion.full.line.local.generation.generation.FullLineGenerationConfig

interface ModelSessionWrapper {
    fun isAlive(): Boolean

    suspend fun launch()

    fun shutdown()

    suspend fun getMaxContextSize(): Int?

    fun createNewSession(config: FullLineGenerationConfig): Session

    /**
     * Creates a new session on every call and returns whatever the block returns; the session is
     * neither reused nor closed here.
     */
    suspend fun <T> session(config: FullLineGenerationConfig, block: suspend (Session) -> T): T {
        val session = this.createNewSession(config)
        return block(session)
    }

    interface Session {
        suspend fun prefillDistribution(prefillIds: PrefillIds): PrefillResult?

        suspend fun getLogDistribution(
            data: IntArray,   // shape: [seqLen]
            sortMask: IntArray    // shape: [seqLen * vocabSize]
        ): Array<DoubleArray>?

        class PrefillIds(
            val metaInfoIds: IntArray,
            val fimContext: IntArray?,
            val ragContext: IntArray?,
            val recentContext: IntArray?,
            val fileContext: IntArray
        )

        class PrefillResult(val distribution: DoubleArray, val cacheInfo: FullLineCacheInfo)
    }
}
