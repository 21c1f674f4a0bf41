// Stand-in for the IDE platform (the host program): Disposer, TextRange and Key.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.WeakHashMap

object Disposer {
  private val children = WeakHashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable) {
    synchronized(children) { children.getOrPut(parent) { mutableListOf() }.add(child) }
  }

  /**
   * The parent is disposed before its children, unlike the platform's Disposer, which disposes
   * children first.
   */
  fun dispose(disposable: Disposable) {
    disposable.dispose()
    synchronized(children) { children.remove(disposable) }?.forEach { dispose(it) }
  }
}

class TextRange(val startOffset: Int, val endOffset: Int) {
  fun substring(text: String): String = text.substring(startOffset, endOffset)
}

class Key<T>(private val name: String) {
  override fun toString(): String = name
}
