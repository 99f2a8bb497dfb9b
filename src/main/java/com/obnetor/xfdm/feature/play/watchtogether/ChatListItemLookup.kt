/*
 * Applies transform to the items element at a numeric index, as a function value.
 */
package com.obnetor.xfdm.feature.play.watchtogether

/** mapAt：[transform] 作用于 [items][index] 后返回结果。 */
internal class ChatListItemLookup(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    fun mapAt(index: Int) = transform(items[index])

    /**
     * A non-Number argument throws; fractional numbers are truncated.
     */
    override fun invoke(p1: Any?): Any? = mapAt((p1 as Number).toInt())
}
