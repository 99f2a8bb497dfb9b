/*
 * Turns an index into transform of that list item; bad indexes throw.
 */
package com.obnetor.xfdm.feature.profile

private class IndexedItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}
