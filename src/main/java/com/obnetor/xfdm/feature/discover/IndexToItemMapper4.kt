/*
 * Computes transform(items[index]) on each call, with no caching, and can be passed as an (Int) ->
 * R.
 */
package com.obnetor.xfdm.feature.discover

class IndexToItemMapper4<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    fun getItem(index: Int): R = transform(items[index])
    override fun invoke(index: Int): R = getItem(index)
}
