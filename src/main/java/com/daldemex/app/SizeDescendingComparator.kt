package com.daldemex.app

import kotlin.comparisons.compareValues

/**
 * Orders map entries by list size, largest first.
 */
class SizeDescendingComparator<T : Map.Entry<*, List<*>>> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(b.value.size, a.value.size)
}
