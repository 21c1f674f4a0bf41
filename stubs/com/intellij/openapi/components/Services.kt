// Stand-in for the IDE platform (the host program): one service instance per application or
// project, made on first use.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

class ServiceContainer(private val project: Project?) {
  private val services = LinkedHashMap<Class<*>, Any>()

  @Synchronized
  fun <T : Any> get(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
    // Only a constructor taking exactly a Project, or none, is used. The platform can also inject
    // a CoroutineScope into service constructors.
    val withProject = serviceClass.declaredConstructors.find { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
    val instance = withProject?.newInstance(project) ?: serviceClass.getDeclaredConstructor().newInstance()
    if (project == null && instance is Disposable) {
      Runtime.getRuntime().addShutdownHook(Thread { Disposer.dispose(instance) })
    }
    instance
  })

  @Synchronized
  fun disposeAll() {
    services.values.reversed().filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
    services.clear()
  }

  companion object {
    val application = ServiceContainer(null)
  }
}

inline fun <reified T : Any> service(): T = ServiceContainer.application.get(T::class.java)

inline fun <reified T : Any> Project.service(): T = services.get(T::class.java)
