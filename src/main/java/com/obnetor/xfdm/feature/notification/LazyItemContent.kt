/*
 * Renders the row for one notification at an index in a lazy list, passing it an item animation
 * and a click action.
 */
package com.obnetor.xfdm.feature.notification

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import notification.XfdmNotification

class LazyItemContent(
    private val items: List<XfdmNotification>,
    private val onItemClick: (XfdmNotification) -> Unit
) {

    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val notification = items[index]
        // Keyed on both values, so the same action is reused across recompositions until either
        // one changes.
        val itemClick = remember(onItemClick, notification) {
            ItemClickAction(onItemClick, notification)
        }
        // animateItem needs the LazyItemScope receiver, so it runs inside with(scope).
        val modifier = with(scope) {
            Modifier.animateItem()
        }
        notificationRow(
            notification = notification,
            onClick = itemClick,
            modifier = modifier
        )
    }
}
