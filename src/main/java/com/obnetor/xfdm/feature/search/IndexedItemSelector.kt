/*
 * Each call maps the list element at the given index through map.
 */
package com.obnetor.xfdm.feature.search

private class IndexedItemSelector<T, R>(
    private val map: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    override fun invoke(index: Int): R = map(items[index])
}
