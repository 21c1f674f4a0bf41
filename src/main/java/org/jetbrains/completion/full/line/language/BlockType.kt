package org.jetbrains.completion.full.line.language

/**
 * The smart-context blocks that may stand between the meta info and the file context of a prefill.
 */
enum class BlockType { FIM, RAG, RECENT }
