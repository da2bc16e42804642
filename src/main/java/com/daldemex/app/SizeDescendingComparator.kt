package com.daldemex.app

import kotlin.comparisons.compareValues

/**
 * Orders map entries by list size, largest first; it throws if entries or values are not lists.
 */
class SizeDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(((b as Map.Entry<*, *>).value as List<*>).size, ((a as Map.Entry<*, *>).value as List<*>).size)
}
