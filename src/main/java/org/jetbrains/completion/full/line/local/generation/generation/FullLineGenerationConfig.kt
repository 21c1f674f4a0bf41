package org.jetbrains.completion.full.line.local.generation.generation

import org.jetbrains.completion.full.line.language.BlockType

/**
 * Only useDynamicIterations lacks a default among the trailing parameters, so callers must name it
 * or pass cumProbThreshold positionally too.
 */
class FullLineGenerationConfig(
    val blocksOrder: Set<BlockType>,
    val maxLen: Int,
    val numBeams: Int,
    val lenNormBase: Double,
    val lenNormPow: Double,

    /**
     * Don't extend suggestion to new line whenever the line contains pattern
     */
    val stashRegex: Regex,

    /**
     * Whenever matches pattern, will emit suggestion as is and don't extend it to new lines
     */
    val terminateRegex: Regex,

    val cumProbThreshold: Double = 0.999,

    val useDynamicIterations: Boolean,

    val terminationCoef: Double = 2.0,

    val isMultilineEnabled: Boolean = false
)
