/*
 * Runs the completion end to end without an editor. A directory becomes the project, and the
 * document history receives fake visits for the recent-context retriever. The caret is turned into
 * an offset, and the server is started and then stopped with the project. main falls back to a
 * two-file sample when it is not given two arguments.
 */
package org.jetbrains.completion.full.line.local.example

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory
import com.intellij.openapi.fileEditor.impl.IdeDocumentHistoryImpl.PlaceInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import kotlinx.coroutines.runBlocking
import org.jetbrains.completion.full.line.local.LocalFullLineCompletion
import java.io.File
import java.nio.file.Files

/**
 * Plays the host: opens the project directory, records a visit to each of its other files, and asks
 * for completions at the caret, given as `file:line:column` (both from 1). Run from the repository's
 * root, with the native server's stand-in.
 */
fun complete(projectDir: File, caret: String): List<String> = runBlocking {
  // Only the first three parts are used.
  val (path, line, column) = caret.split(":")
  val project = Project(projectDir.absolutePath)
  val fileSystem = LocalFileSystem.getInstance()
  val file = fileSystem.findFileByPath(File(projectDir, path).path) ?: error("No file $path in $projectDir")
  projectDir.walk().filter { it.isFile && it.absoluteFile != file.ioFile }.forEachIndexed { i, other ->
    val visited = fileSystem.findFileByPath(other.path)!!
    // Each file walked gets a time one more second in the past, so the first file walked counts as
    // the latest visit.
    IdeDocumentHistory.getInstance(project).backPlaces.add(PlaceInfo(visited, RangeMarker(visited, 0), System.currentTimeMillis() - 1000L * (i + 1)))
  }
  val psiFile = PsiManager.getInstance(project).findFile(file)!!
  // Adds each earlier line plus its newline, then column - 1. For Main.kt:3:9 the first two lines
  // are 12 and 18 characters long, so 13 + 19 + 8 = 40, right after "prin".
  val offset = psiFile.text.lineSequence().take(line.toInt() - 1).sumOf { it.length + 1 } + column.toInt() - 1
  val vocabulary = File(LocalFullLineCompletion::class.java.getResource("/full-line/vocab.txt")!!.toURI())
  val server = File("stubs/nativeserver/native-server")
  // The signature file sits next to the server file, named with an extra .sig suffix.
  val completion = LocalFullLineCompletion.start(project, server, File(server.path + ".sig"), vocabulary)
  try {
    completion.complete(psiFile, offset).map { it.text }
  }
  finally {
    // Disposing the project also disposes the completion, which shuts the server down.
    Disposer.dispose(project)
  }
}

fun main(args: Array<String>) {
  // Any argument count other than two selects the sample project.
  val (projectDir, caret) = if (args.size == 2) File(args[0]) to args[1] else sampleProject() to "Main.kt:3:9"
  println("Completions at $caret in $projectDir:")
  complete(projectDir, caret).forEach { println("  $it") }
}

private fun sampleProject(): File = Files.createTempDirectory("full-line-example").toFile().apply {
  File(this, "Greeter.kt").writeText("fun greet(name: String) {\n    println(\"Hello, \" + name)\n}\n")
  File(this, "Main.kt").writeText("fun main() {\n    greet(\"world\")\n    prin\n}\n")
}
