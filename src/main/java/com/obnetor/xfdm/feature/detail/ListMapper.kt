/*
 * Looks up the item at an index and returns the transform's result for it.
 */
package com.obnetor.xfdm.feature.detail

class ListMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return transform(items[index])
    }
}
