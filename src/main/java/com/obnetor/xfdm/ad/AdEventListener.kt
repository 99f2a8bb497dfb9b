/*
 * Single-method callback for coordinator events; NO_OP_LISTENER ignores every event.
 */
package com.obnetor.xfdm.ad

fun interface AdEventListener {
    fun onAdEvent(event: AdCoordinatorEvent)

    companion object {
        val NO_OP_LISTENER = AdEventListener { }
    }
}
