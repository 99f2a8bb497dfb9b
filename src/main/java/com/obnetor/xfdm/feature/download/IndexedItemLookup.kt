/*
 * Treats its argument as a Number index and returns mapper applied to the item there.
 */
package com.obnetor.xfdm.feature.download

private class IndexedItemLookup(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = mapAt((index as Number).toInt())

    fun mapAt(index: Int): Any? = mapper(items[index])
}
