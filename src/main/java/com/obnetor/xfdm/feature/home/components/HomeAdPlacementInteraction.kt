/*
 * Mirrors pointer press and release events into a shared boolean flag for an ad placement, looping
 * until its coroutine is cancelled.
 */
package com.obnetor.xfdm.feature.home.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.trackHomeAdInteraction(
    userInteracting: MutableState<Boolean>
) {
    while (true) {
        val event = awaitPointerEvent()
        // Other event types leave the flag unchanged.
        when (event.type) {
            PointerEventType.Press -> userInteracting.value = true
            PointerEventType.Release -> userInteracting.value = false
        }
    }
}
