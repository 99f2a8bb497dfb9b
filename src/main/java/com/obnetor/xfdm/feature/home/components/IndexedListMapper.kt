/*
 * Reads its numeric argument as a list index and returns that element transformed.
 */
package com.obnetor.xfdm.feature.home.components

class IndexedListMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        return transform(items[(index as Number).toInt()])
    }
}
