// Stand-in for the IDE platform (the host program).
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
