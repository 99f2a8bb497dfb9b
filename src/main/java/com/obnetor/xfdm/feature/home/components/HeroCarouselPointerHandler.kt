/*
 * When enabled, runs the carousel press tracker inside a pointer event scope to keep the shared
 * flag current.
 */
package com.obnetor.xfdm.feature.home.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class HeroCarouselPointerHandler(
    private val enabled: Boolean,
    private val userInteracting: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled it returns at once and never touches the flag.
        if (!enabled) return
        awaitPointerEventScope {
            trackHeroCarouselInteraction(userInteracting)
        }
    }
}
