// Stand-in for the IDE platform (the host program): a language is an id.
package com.intellij.lang

class Language(val id: String) {
  /**
   * Compared by id here, while IntelliJ's languages are singletons.
   */
  override fun equals(other: Any?): Boolean = other is Language && other.id == id

  override fun hashCode(): Int = id.hashCode()

  override fun toString(): String = id

  companion object {
    // Which language a file has is the host's business; a small extension table is enough here.
    private val byExtension = mapOf("kt" to "kotlin", "java" to "JAVA", "py" to "Python")

    fun forFileName(name: String): Language = Language(byExtension[name.substringAfterLast('.', "")] ?: "TEXT")
  }
}
