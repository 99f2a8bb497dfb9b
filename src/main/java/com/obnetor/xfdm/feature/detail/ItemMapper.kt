/*
 * Adapts a list and a transform into a function from an index to its transformed item.
 */
package com.obnetor.xfdm.feature.detail

class ItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return transform(items[index])
    }
}
