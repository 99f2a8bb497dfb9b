/*
 * Applies transform to the items element picked by a numeric argument, as a plain function.
 */
package com.obnetor.xfdm.feature.play.watchtogether

/** mapAt：[transform] 作用于 [items][index] 后返回结果。 */
internal class ChatListItemLookupAlt(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    fun mapAt(index: Int) = transform(items[index])

    /**
     * A non-Number argument throws; fractional numbers are truncated by toInt.
     */
    override fun invoke(p1: Any?): Any? = mapAt((p1 as Number).toInt())
}
