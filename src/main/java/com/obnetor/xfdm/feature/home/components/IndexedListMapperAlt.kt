/*
 * Casts its argument to a number, uses it as a list index, and transforms that element.
 */
package com.obnetor.xfdm.feature.home.components

class IndexedListMapperAlt(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        return transform(items[(index as Number).toInt()])
    }
}
