// Stand-in for the IDE platform (the host program): the optimal string alignment distance.
package com.intellij.util.text

object EditDistance {
  // Insertions, deletions, substitutions and transpositions of adjacent characters each cost one;
  // a distance above maxDistance is reported as maxDistance + 1.
  fun optimalAlignment(str1: CharSequence, str2: CharSequence, caseSensitive: Boolean, maxDistance: Int): Int {
    val a = if (caseSensitive) str1.toString() else str1.toString().lowercase()
    val b = if (caseSensitive) str2.toString() else str2.toString().lowercase()
    val d = Array(a.length + 1) { i -> IntArray(b.length + 1) { j -> if (i == 0) j else if (j == 0) i else 0 } }
    for (i in 1..a.length) {
      for (j in 1..b.length) {
        val cost = if (a[i - 1] == b[j - 1]) 0 else 1
        d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
        if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
          d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
        }
      }
    }
    return d[a.length][b.length].coerceAtMost(maxDistance + 1)
  }
}
