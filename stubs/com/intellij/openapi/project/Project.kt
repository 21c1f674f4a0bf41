// Stand-in for the IDE platform (the host program): a project is a base directory path and its services.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceContainer

class Project(val basePath: String) : Disposable {
  val services = ServiceContainer(this)

  // Closing the project disposes the services it made.
  override fun dispose() = services.disposeAll()
}
