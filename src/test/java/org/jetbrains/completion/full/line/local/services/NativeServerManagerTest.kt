/*
 * Checks that the native server manager launches a signed server, reports its state, and stops it.
 * The server file's signature is checked before any process starts. A server that misses its start
 * time limit is stopped. The process-count checks rely on the test JVM having no other child
 * processes that start or end meanwhile.
 */
package org.jetbrains.completion.full.line.local.services

import kotlinx.coroutines.runBlocking
import org.jetbrains.completion.full.line.LocalInferenceParameters
import org.jetbrains.completion.full.line.LocalModelDescriptor
import org.jetbrains.completion.full.line.local.ModelSchema
import org.jetbrains.completion.full.line.local.generation.model.remote.NativeServerDiagnosticCallback
import org.jetbrains.completion.full.line.local.services.helpers.NativeServerExceptionFactory.NativeServerException
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes

class NativeServerManagerTest {
  /**
   * The manager is an application service, so every test here shares one instance.
   */
  private val manager = NativeServerManager.getInstance()
  private val server = File("stubs/nativeserver/native-server")

  /**
   * The signature is always looked for at the server path plus ".sig", so a copied server must
   * bring its signature under the matching name.
   */
  private suspend fun launch(serverPath: File = server, startTimeLimit: Duration = 1.minutes) = manager.launch(
    serverPath, File(serverPath.path + ".sig"), File("src/main/resources/full-line/vocab.txt"),
    LocalModelDescriptor("test", "1", 512), ModelSchema("test"), LocalInferenceParameters(2), NativeServerDiagnosticCallback(), startTimeLimit
  ) { }

  @Test
  fun `the signed server is launched, answers, and ends on shutdown`() = runBlocking {
    val connection = launch()
    assertTrue(manager.isAlive(connection))
    // The context size comes back from the server as the descriptor's 512.
    assertEquals(512, connection.getModelSettings().maxContextSize)
    manager.shutdownConnection(connection)
    // The manager reports the connection dead at once. The process itself may take a while to
    // exit, hence the polling below.
    assertFalse(manager.isAlive(connection))
    // The process gets up to 50 polls of 100 ms, about 5 seconds, to exit.
    repeat(50) { if (connection.isAlive()) Thread.sleep(100) }
    assertFalse(connection.isAlive())
  }

  @Test
  fun `a changed or missing server file is refused before anything starts`() = runBlocking {
    val changed = File(Files.createTempDirectory("server").toFile(), "native-server")
    // One byte near the end is changed, so the content no longer matches the copied signature.
    changed.writeBytes(server.readBytes().also { it[it.size - 2] = 'X'.code.toByte() })
    server.resolveSibling("native-server.sig").copyTo(File(changed.path + ".sig"))
    val processes = ProcessHandle.current().children().count()
    // Both failures are wrapped in NativeServerException, and the cause tells which check refused
    // the file: a signature mismatch or a file that does not exist.
    assertIs<SignManager.VerifyException>(assertFailsWith<NativeServerException> { launch(changed) }.cause)
    assertIs<IllegalArgumentException>(assertFailsWith<NativeServerException> { launch(File(changed.parent, "missing")) }.cause)
    // An unchanged child-process count shows that nothing was started for either refused file.
    assertEquals(processes, ProcessHandle.current().children().count())
  }

  @Test
  fun `a server that does not report its start in time is stopped`() = runBlocking {
    // The children present before the launch are noted, so that only the process this launch
    // starts is awaited below.
    val running = ProcessHandle.current().children().toList()
    // A 1 ms limit cannot be met, so the launch fails. The new process must then exit within 5
    // seconds, or get throws and fails the test.
    assertFailsWith<NativeServerException> { launch(startTimeLimit = 1.milliseconds) }
    (ProcessHandle.current().children().toList() - running).forEach { it.onExit().get(5, TimeUnit.SECONDS) }
  }
}
