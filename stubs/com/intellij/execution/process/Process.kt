// Stand-in for the IDE platform (the host program): a handler over a real process that tells its
// listeners each line the process prints and when it ends.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

object ProcessOutputTypes {
  val STDOUT = Key<Any>("stdout")
  val STDERR = Key<Any>("stderr")
}

class ProcessEvent(val text: String, val exitCode: Int = 0)

interface ProcessListener {
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = Unit

  fun processTerminated(event: ProcessEvent) = Unit
}

class OSProcessHandler(private val process: Process) {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()

  val isProcessTerminated: Boolean get() = !process.isAlive

  fun addProcessListener(listener: ProcessListener) = listeners.add(listener)

  /**
   * This stub never calls a start notification. The platform's ProcessListener also has
   * startNotified, which the real handler fires on startNotify.
   */
  fun startNotify() {
    val readers = listOf(read(process.inputStream, ProcessOutputTypes.STDOUT), read(process.errorStream, ProcessOutputTypes.STDERR))
    thread(isDaemon = true) {
      readers.forEach { it.join() }
      val event = ProcessEvent("", process.waitFor())
      listeners.forEach { it.processTerminated(event) }
    }
  }

  private fun read(stream: InputStream, type: Key<*>) = thread(isDaemon = true) {
    stream.bufferedReader().forEachLine { line -> listeners.forEach { it.onTextAvailable(ProcessEvent(line + "\n"), type) } }
  }

  fun destroyProcess() {
    process.destroy()
  }
}
