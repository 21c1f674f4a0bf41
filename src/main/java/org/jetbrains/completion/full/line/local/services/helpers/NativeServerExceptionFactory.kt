package org.jetbrains.completion.full.line.local.services.helpers

import org.jetbrains.completion.full.line.local.ModelSchema
import org.jetbrains.completion.full.line.local.generation.model.remote.NativeServerDiagnosticCallback
import java.io.File

/**
 * Wraps every failure of the native server into one exception that tells which server, which
 * model schema, and what the server last said.
 */
class NativeServerExceptionFactory(
  private val serverPath: File,
  private val diagnosticCallback: NativeServerDiagnosticCallback,
  private val schema: ModelSchema,
) {
  class NativeServerException(message: String, cause: Throwable) : RuntimeException(message, cause)

  /**
   * Returns Nothing, so callers can use it where a value is expected; the original failure stays
   * as the cause.
   */
  fun throwException(cause: Throwable): Nothing =
    throw NativeServerException("Native server ${serverPath.name} (model schema ${schema.name}): ${cause.message}\n${diagnosticCallback.describe()}", cause)
}
