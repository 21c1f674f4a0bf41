/*
 * Sends prefill and next-token requests to a remote inference server over gRPC and turns the
 * returned tensors into per-row double arrays. prefillDistribution builds one request of ordered
 * blocks: the constant meta info first, then the smart-context blocks in configured order, then
 * the non-constant file context. It returns the last-position distribution together with the
 * cache-hit info. getLogDistribution sends a batch of token ids along with a sort mask. Both run
 * the wrapper call on the IO dispatcher and decode the response with getLastLogProbs, which reads
 * it as batch × position × vocabulary.
 */
package org.jetbrains.completion.full.line.local.generation.model.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.completion.full.line.language.BlockType
import org.jetbrains.completion.full.line.local.generation.generation.FullLineCacheInfo
import org.jetbrains.completion.full.line.local.generation.generation.FullLineGenerationConfig
import org.jetbrains.completion.full.line.local.generation.model.ModelSessionWrapper
import org.jetbrains.completion.full.line.local.server.stubs.getRequest
import org.jetbrains.completion.full.line.local.server.stubs.inferenceSettings
import org.jetbrains.completion.full.line.local.server.stubs.ints
import org.jetbrains.completion.full.line.local.server.stubs.prefillBlock
import org.jetbrains.completion.full.line.local.server.stubs.prefillRequest
import org.jetbrains.completion.full.line.local.server.stubs.prefill_requestKt

/**
 * Keeps no state of its own; settings come from config and every network call goes through
 * wrapper.
 */
class GrpcSession(private val config: FullLineGenerationConfig, private val wrapper: GrpcModelSessionWrapper) : ModelSessionWrapper.Session {
    override suspend fun prefillDistribution(prefillIds: ModelSessionWrapper.Session.PrefillIds): ModelSessionWrapper.Session.PrefillResult {
        val request = prefillRequest {
            settings = inferenceSettings {
                // maxLen and numBeams are sent as the server's iteration count and beam size.
                iterationsCount = config.maxLen
                beamSize = config.numBeams
            }
            blocks += prefillBlock {
                name = "metaInfo"
                constant = true
                tensor = ints {
                    // Each prefill tensor is shaped [1, n], one row holding the n ids.
                    dims += 1
                    dims += prefillIds.metaInfoIds.size
                    data.addAll(prefillIds.metaInfoIds.asIterable())
                }
            }
            // Smart-context blocks fall between meta info and file context, so their position in
            // the request is fixed by this call order.
            addSmartContextBlocks(prefillIds)
            blocks += prefillBlock {
                name = "context"
                constant = false
                tensor = ints {
                    dims += 1
                    dims += prefillIds.fileContext.size
                    data.addAll(prefillIds.fileContext.asIterable())
                }
            }
        }
        // The wrapper call runs on Dispatchers.IO so a blocking gRPC call does not hold the
        // caller's dispatcher.
        val response = withContext(Dispatchers.IO) {
            wrapper.prefillDistribution(request)
        }

        val vec2d = getLastLogProbs(response.tensor.dataList, response.tensor.dimsList)
        return ModelSessionWrapper.Session.PrefillResult(
            vec2d.single(),
            FullLineCacheInfo(response.cacheHit, response.cacheExtension)
        )
    }

    private fun prefill_requestKt.Dsl.addSmartContextBlocks(
        prefillIds: ModelSessionWrapper.Session.PrefillIds
    ) {
        // Only FIM, RAG and RECENT map to ids, so any other type in blocksOrder gives null and is
        // skipped, as are empty contexts. The block name is the lowercased enum name, so FIM
        // becomes "fim".
        val contextBlocks = mapOf(
            BlockType.FIM to prefillIds.fimContext,
            BlockType.RAG to prefillIds.ragContext,
            BlockType.RECENT to prefillIds.recentContext,
        )

        config.blocksOrder.forEach { blockType ->
            contextBlocks[blockType]?.takeUnless { it.isEmpty() }?.let {
                blocks += prefillBlock {
                    name = blockType.name.lowercase()
                    constant = true
                    tensor = ints {
                        dims += 1
                        dims += it.size
                        data.addAll(it.asIterable())
                    }
                }
            }
        }
    }

    override suspend fun getLogDistribution(data: IntArray, sortMask: IntArray): Array<DoubleArray> {
        val request = getRequest {
            batches = ints {
                // Shaped [n, 1]: each id is its own batch row of length one, so the result holds
                // one distribution per id.
                dims += data.size
                dims += 1
                this.data.addAll(data.asIterable())
            }
            this.sortMask.addAll(sortMask.asIterable())
        }
        val inferenceResponse = withContext(Dispatchers.IO) {
            wrapper.getLogDistribution(request)
        }

        return getLastLogProbs(inferenceResponse.tensor.dataList, inferenceResponse.tensor.dimsList)
    }

    // Picks the distribution at the last position of every batch row.
    private fun getLastLogProbs(data: List<Float>, dimsList: List<Int>): Array<DoubleArray> {
        // With dims [2, 3, 5], row 1's last position starts at 1*3*5 + 2*5 = 25, so data[25..29]
        // is read. Fewer than three dims makes this destructuring throw.
        val (batchSize, size, vocab) = dimsList  // batch, size, vocabulary
        return Array(batchSize) { batch ->
            DoubleArray(vocab) { feature ->
                data[batch * size * vocab + (size - 1) * vocab + feature].toDouble()
            }
        }
    }
}
