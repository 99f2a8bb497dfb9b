/*
 * Exposes map applied to the item at a list position as a function.
 */
package com.obnetor.xfdm.feature.search

private class IndexedItemMapper<T, R>(
    private val map: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    override fun invoke(index: Int): R = map(items[index])
}
