/*
 * Adapts simulateMediaLoaded to Function1<Long, Unit>; unlike its failed counterpart it carries
 * one Long, forwarded unchanged to the bound view model.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SimulateMediaLoadedReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(1, receiver, WatchTogetherViewModel::class.java, "simulateMediaLoaded", "simulateMediaLoaded(J)V", 0),
    Function1<Long, Unit> {
    override fun invoke(p1: Long) {
        (this.receiver as WatchTogetherViewModel).simulateMediaLoaded(p1)
    }
}
