/*
 * Applies the mapper to the item at a list index, so it can be passed as an (Int) -> Any?
 * function.
 */
package com.obnetor.xfdm.feature.notification

import notification.XfdmNotification

class IndexedItemMapperAlt(
    private val mapper: (XfdmNotification) -> Any?,
    private val items: List<XfdmNotification>
) : (Int) -> Any? {

    fun mapItemAt(index: Int): Any? {
        // Throws if the index is outside the list.
        val item = items[index]
        return mapper(item)
    }

    override fun invoke(p1: Int): Any? = mapItemAt(p1)
}
