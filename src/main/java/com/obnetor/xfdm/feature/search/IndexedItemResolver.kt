/*
 * Resolves a position by indexing items and then applying map.
 */
package com.obnetor.xfdm.feature.search

private class IndexedItemResolver<T, R>(
    private val map: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    override fun invoke(index: Int): R = map(items[index])
}
