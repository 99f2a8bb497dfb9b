/*
 * Turns an index into the mapper's result for the list element at that position.
 */
package com.obnetor.xfdm.feature.ranking

internal class IndexedItemMapper(
    private val mapper: (Any) -> Any?,
    private val list: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = mapper(list[i])
}
