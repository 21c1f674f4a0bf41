/*
 * Joins token-id arrays into one array and walks up the directory tree.
 */
package org.jetbrains.completion.full.line.local.generation

import com.intellij.openapi.vfs.VirtualFile

/**
 * Sizes the result once, then copies each array right after the previous one: [1,2] and [3] give
 * [1,2,3].
 */
fun concatenate(arrays: List<IntArray>): IntArray {
  val result = IntArray(arrays.sumOf { it.size })
  var offset = 0
  for (array in arrays) {
    array.copyInto(result, offset)
    offset += array.size
  }
  return result
}

/**
 * This extension has the same JVM signature as concatenate(List), so it needs a different JVM
 * name.
 */
@JvmName("concatenateList")
fun List<IntArray>.concatenate(): IntArray = concatenate(this)

/**
 * This directory, then its parents, while the predicate holds.
 */
fun VirtualFile?.traverseAllDirectoriesFrom(predicate: (VirtualFile) -> Boolean): Sequence<VirtualFile> =
  generateSequence(this) { it.parent }.takeWhile(predicate)
