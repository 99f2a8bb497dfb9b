/*
 * Maps a list index to transform(items[index]); an out-of-range index throws.
 */
package com.obnetor.xfdm.feature.home

class ItemMapperFirst<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    override fun invoke(index: Int): R {
        return transform(items[index])
    }
}
