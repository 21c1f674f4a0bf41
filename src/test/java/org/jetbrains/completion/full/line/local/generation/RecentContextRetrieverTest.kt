/*
 * Checks which chunks of recently visited files the recent-context retriever returns, and in what
 * order. Visits are recorded in the stub document history, each with a caret offset and a
 * timestamp. The retriever then reads the history for the current file, Main.kt, and the result is
 * compared with encoded chunk texts. The shared language settings are then narrowed to a smaller
 * token budget and restored afterwards.
 */
package org.jetbrains.completion.full.line.local.generation

import com.intellij.lang.Language
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl.PlaceInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import kotlinx.coroutines.runBlocking
import org.jetbrains.completion.full.line.language.supporters.FullLineLanguageSupporter
import org.jetbrains.completion.full.line.tokenizer.VocabularyTokenizer
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class RecentContextRetrieverTest {
  private val kotlin = Language("kotlin")
  /**
   * The expected ids are built with this same tokenizer, so the assertions do not depend on what
   * the vocabulary holds.
   */
  private val tokenizer = VocabularyTokenizer.load(File(javaClass.getResource("/full-line/vocab.txt")!!.toURI()))

  @Test
  fun `chunks of the other visited files come newest first within the token budget`() = runBlocking {
    val dir = Files.createTempDirectory("recent").toFile()
    val project = Project(dir.path)
    val texts = mapOf(
      "A.kt" to "val a0 = 0\nval a1 = 1\nval a2 = 2\nval a3 = 3\nval a4 = 4\nval a5 = 5\nval a6 = 6\n",
      "B.kt" to "val b0 = 0\nval b1 = 1\nval b2 = 2\nval b3 = 3\nval b4 = 4\nval b5 = 5\nval b6 = 6\n",
      "Main.kt" to "fun main() {\n}\n",
    )
    val history = IdeDocumentHistory.getInstance(project)
    // mapOf keeps insertion order, so the timestamps are A.kt 1000, B.kt 2000 and Main.kt 3000.
    // Main.kt is the newest visit, yet it is the current file.
    texts.keys.forEachIndexed { i, name ->
      val file = LocalFileSystem.getInstance().findFileByPath(File(dir, name).apply { writeText(texts.getValue(name)) }.path)!!
      // The caret stands at the start of the fourth line, and B.kt is visited after A.kt.
      history.backPlaces.add(PlaceInfo(file, RangeMarker(file, 33), 1000L * (i + 1)))
    }
    val current = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(File(dir, "Main.kt").path)!!)!!
    val retriever = RecentContextRetriever.getInstance(project)

    // Main.kt's own visit contributes nothing to the result, although it has the latest timestamp.
    val result = retriever.getContextIds(current, kotlin, tokenizer)
    // Every line is 11 characters, so the caret at 33 sits on `val b3`. The chunk is the text from
    // offset 10 to 65: the newline that ends the first line, through `val b5 = 5`, which is two
    // lines either side of the caret's line.
    val chunkB = "\nval b1 = 1\nval b2 = 2\nval b3 = 3\nval b4 = 4\nval b5 = 5"
    val chunkA = chunkB.replace('b', 'a')
    // Each chunk is encoded on its own, so each carries its own begin-of-sequence id. B.kt comes
    // first because its visit is newer.
    assertContentEquals(tokenizer.encode(chunkB) + tokenizer.encode(chunkA), result.ids)
    assertEquals(2, result.features!!.chunksNumber)

    val settings = FullLineLanguageSupporter.modelSettingsFor(kotlin)!!
    val defaults = settings.ragSettings
    try {
      // The budget is one more than B's encoded chunk. A's chunk has the same length, so it no
      // longer fits and only the newest chunk remains.
      settings.ragSettings = defaults.copy(recentContextMaxSize = tokenizer.encode(chunkB).size + 1)
      assertContentEquals(tokenizer.encode(chunkB), retriever.getContextIds(current, kotlin, tokenizer).ids)
    }
    finally {
      // The settings object is shared by every caller of modelSettingsFor, so it must be restored,
      // or later tests would run with the small budget.
      settings.ragSettings = defaults
      project.dispose()
    }
  }

  @Test
  fun `a language without model settings is not enabled`() {
    // Only kotlin has model settings in this setup, so another language is reported as not
    // enabled.
    assertFalse(RecentContextRetriever.isEnabledFor(Language("Python")))
  }
}
