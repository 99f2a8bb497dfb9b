/*
 * Exposes play on a WatchTogetherViewModel as a no-argument Function0, forwarding every invoke to
 * that one bound instance.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlayReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(0, receiver, WatchTogetherViewModel::class.java, "play", "play()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as WatchTogetherViewModel).play()
    }
}
