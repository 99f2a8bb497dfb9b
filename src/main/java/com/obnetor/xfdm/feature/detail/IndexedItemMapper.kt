/*
 * Maps a list position to the transform applied to both the index and its item.
 */
package com.obnetor.xfdm.feature.detail

class IndexedItemMapper(
    private val transform: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(index, items[index])
}
