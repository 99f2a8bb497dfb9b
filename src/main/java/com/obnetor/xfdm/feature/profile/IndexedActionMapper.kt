/*
 * Turns an index into action(index, item), reading the item from the captured list.
 */
package com.obnetor.xfdm.feature.profile

private class IndexedActionMapper(
    private val action: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = action(index, items[index])
}
