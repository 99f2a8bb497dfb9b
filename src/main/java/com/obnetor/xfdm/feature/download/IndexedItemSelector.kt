/*
 * Converts a Number argument to an Int index and applies mapper to that list item.
 */
package com.obnetor.xfdm.feature.download

private class IndexedItemSelector(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = mapAt((index as Number).toInt())

    fun mapAt(index: Int): Any? = mapper(items[index])
}
