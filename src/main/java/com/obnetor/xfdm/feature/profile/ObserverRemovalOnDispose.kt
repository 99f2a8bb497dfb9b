/*
 * Compose disposal result that removes a lifecycle event observer from its owner's lifecycle when
 * the effect leaves composition. After that, the observer gets no further events.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverRemovalOnDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
