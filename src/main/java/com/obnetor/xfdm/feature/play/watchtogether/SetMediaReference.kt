/*
 * Wraps setMedia as a Function1 taking a Long; the descriptor setMedia(J)V records that one long
 * parameter and the void return.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetMediaReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(1, receiver, WatchTogetherViewModel::class.java, "setMedia", "setMedia(J)V", 0),
    Function1<Long, Unit> {
    override fun invoke(p1: Long) {
        (this.receiver as WatchTogetherViewModel).setMedia(p1)
    }
}
