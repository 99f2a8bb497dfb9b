/*
 * Mirrors pointer press and release events into a shared boolean flag, looping for as long as the
 * pointer scope stays active.
 */
package com.obnetor.xfdm.feature.home.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.trackHeroCarouselInteraction(
    userInteracting: MutableState<Boolean>
) {
    while (true) {
        val event = awaitPointerEvent()
        // Move and other event types leave the flag as it is.
        when (event.type) {
            PointerEventType.Press -> userInteracting.value = true
            PointerEventType.Release -> userInteracting.value = false
        }
    }
}
