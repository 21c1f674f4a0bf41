/*
 * Checks the similar-context retriever: which chunk ranks first, how a repeated request is
 * answered from cache, and how a file-change event forces re-chunking. Util.kt holds the function
 * the context imitates, and Other.kt is unrelated. Main.kt is the current file. Change detection
 * depends on the stub LocalFileSystem events, not on the disk, so the test writes the file first
 * and only then fires the event.
 */
package org.jetbrains.completion.full.line.local.generation

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import kotlinx.coroutines.runBlocking
import org.jetbrains.completion.full.line.FileType
import org.jetbrains.completion.full.line.tokenizer.VocabularyTokenizer
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SimilarContextRetrieverTest {
  private val kotlin = Language("kotlin")
  private val tokenizer = VocabularyTokenizer.load(File(javaClass.getResource("/full-line/vocab.txt")!!.toURI()))

  @Test
  fun `the most similar chunk of a nearby file comes first, is cached, and is dropped when its file changes`() = runBlocking {
    val dir = Files.createTempDirectory("similar").toFile()
    val project = Project(dir.path)
    // The function here matches the code just before the caret in the context below, so it should
    // be the best-scoring chunk.
    val util = File(dir, "Util.kt").apply { writeText("package util\n\nfun total(items: List<Int>) {\n    val sum = items.sum()\n    return sum\n}\n") }
    File(dir, "Other.kt").writeText("package other\n\nclass Other {\n    val name = \"other\"\n}\n")
    val main = File(dir, "Main.kt").apply { writeText("package app\n\nfun main() {\n") }
    val current = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(main.path)!!)!!
    val retriever = SimilarContextRetriever.getInstance(project)
    // The context copies Util.kt's function under another package and stops mid-word at `ret`, as
    // at a caret.
    val context = tokenizer.encode("package app\n\nfun total(items: List<Int>) {\n    val sum = items.sum()\n    ret")

    val first = retriever.getSimilarContextIds(current, kotlin, tokenizer, context)
    val text = tokenizer.decode(first.ids)
    // The decoded result opens with the file name, followed by the chunk text, which starts after
    // the package line.
    assertTrue(text.startsWith("Util.kt\n\nfun total(items: List<Int>) {\n    val sum = items.sum()\n    return sum\n"), text)
    // Util.kt lies in the same directory as Main.kt, and its chunk is expected to be classed as
    // Nearest.
    assertEquals(FileType.Nearest, first.features!!.firstChunkType)
    // The features must carry scores for at least two chunks. The first chunk's score must be
    // strictly higher than the second's.
    assertTrue(first.features!!.firstChunkScore!! > first.features!!.secondChunkScore!!)

    // The same context again: the result is reused, even though the file changed unseen.
    util.writeText("package util\n\nfun product(items: List<Int>) {\n    val result = items.reduce { a, b -> a * b }\n    return result\n}\n")
    val second = retriever.getSimilarContextIds(current, kotlin, tokenizer, context)
    assertEquals(text, tokenizer.decode(second.ids))
    // An identical context gives a cache similarity of exactly 1.0.
    assertEquals(1.0, second.cacheSimilarity)

    // Once the host tells of the change, the new text is chunked.
    LocalFileSystem.getInstance().fireContentsChanged(LocalFileSystem.getInstance().findFileByPath(util.path)!!)
    // This new context follows the changed function, so a match shows that the new file text was
    // chunked.
    val changed = tokenizer.encode("package app\n\nfun product(items: List<Int>) {\n    val result = items.reduce { a, b -> a * b }\n    ret")
    val third = retriever.getSimilarContextIds(current, kotlin, tokenizer, changed)
    assertTrue(tokenizer.decode(third.ids).startsWith("Util.kt\n\nfun product(items: List<Int>) {\n"), tokenizer.decode(third.ids))
    // Disposing the project disposes the services it made, including this retriever.
    project.dispose()
  }
}
