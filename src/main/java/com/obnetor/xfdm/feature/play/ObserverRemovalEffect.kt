/*
 * Detaches the given lifecycle observer from its owner's lifecycle when the Compose effect that
 * returned this result is disposed.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverRemovalEffect(
    val owner: LifecycleOwner,
    val observer: LifecycleEventObserver,) :DisposableEffectResult{
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }

}
