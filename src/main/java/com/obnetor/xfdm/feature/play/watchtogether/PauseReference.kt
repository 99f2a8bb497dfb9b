/*
 * Adapts pause to Function0 by casting the stored receiver to WatchTogetherViewModel and calling
 * pause on each invoke.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PauseReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(0, receiver, WatchTogetherViewModel::class.java, "pause", "pause()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as WatchTogetherViewModel).pause()
    }
}
