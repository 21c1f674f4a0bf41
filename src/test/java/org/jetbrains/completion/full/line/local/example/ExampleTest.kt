/*
 * Builds a two-file Kotlin project in a temporary directory and checks that the line typed in
 * Client.kt is completed with text found only in Config.kt.
 */
package org.jetbrains.completion.full.line.local.example

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue

class ExampleTest {
  @Test
  fun `the line typed in one file is completed from another file of the project`() {
    val dir = Files.createTempDirectory("example").toFile()
    File(dir, "Config.kt").writeText("object Config {\n    val timeout = loadTimeout(\"network\")\n}\n")
    File(dir, "Client.kt").writeText("class Client {\n    val time\n}\n")
    // The position is given as file:line:column, here just after `val time`, so the expected
    // suggestion is the rest of `timeout = ...` after the typed `time`.
    val completions = complete(dir, "Client.kt:2:13")
    assertTrue("out = loadTimeout(\"network\")" in completions, completions.toString())
  }
}
