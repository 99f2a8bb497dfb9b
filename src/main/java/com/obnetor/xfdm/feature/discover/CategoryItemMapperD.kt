/*
 * Maps an index to transform of that list element; out-of-range indices throw.
 */
package com.obnetor.xfdm.feature.discover

private class CategoryItemMapperD<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>,
) : (Int) -> R {
    override fun invoke(index: Int): R = transform(items[index])
}
