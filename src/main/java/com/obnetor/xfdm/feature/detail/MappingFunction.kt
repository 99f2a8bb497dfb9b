/*
 * Maps each index to the transform's result on that item; out-of-range indexes throw.
 */
package com.obnetor.xfdm.feature.detail

class MappingFunction(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return transform(items[index])
    }
}
