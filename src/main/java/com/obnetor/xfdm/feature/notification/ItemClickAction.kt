/*
 * Binds one notification to the click callback, so it can be passed on as a no-argument lambda.
 */
package com.obnetor.xfdm.feature.notification

import notification.XfdmNotification

class ItemClickAction(
    private val onItemClick: (XfdmNotification) -> Unit,
    private val notification: XfdmNotification
) : () -> Unit {

    fun invokeCallback() {
        onItemClick(notification)
    }

    override fun invoke() {
        invokeCallback()
    }
}
