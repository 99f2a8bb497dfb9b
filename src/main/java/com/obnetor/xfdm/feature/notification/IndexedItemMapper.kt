package com.obnetor.xfdm.feature.notification

import notification.XfdmNotification

// Maps a list index to the value computed for the item at that index.
class IndexedItemMapper(
    private val mapper: (XfdmNotification) -> Any?,
    private val items: List<XfdmNotification>
) : (Int) -> Any? {

    /**
     * The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    fun mapItemAt(index: Int): Any? = mapper(items[index])

    override fun invoke(p1: Int): Any? = mapItemAt(p1)
}
