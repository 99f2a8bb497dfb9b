/*
 * Sealed main-thread dispatcher base that also implements Delay; subclasses must expose their
 * immediate variant as a MainDispatcher.
 */
package app.dispatch

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Main-thread dispatcher backed by an Android [android.os.Handler].
 */
@OptIn(InternalCoroutinesApi::class)
internal sealed class MainDispatcher : MainCoroutineDispatcher(), Delay {
    abstract override val immediate: MainDispatcher
}
