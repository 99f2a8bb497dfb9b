/*
 * Turns an index into the transform of the item at that position in items.
 */
package com.obnetor.xfdm.feature.detail

class ItemTransform(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return transform(items[index])
    }
}
