/*
 * Turns an index into map(items[index]), and a bad index throws from the list.
 */
package com.obnetor.xfdm.feature.search

private class IndexedItemLookup<T, R>(
    private val map: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    override fun invoke(index: Int): R = map(items[index])
}
