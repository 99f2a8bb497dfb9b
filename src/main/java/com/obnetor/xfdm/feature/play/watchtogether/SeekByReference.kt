/*
 * Adapts seekBy to Function1<Long, Unit>; the Long given to invoke is passed unchanged to seekBy
 * on the bound receiver.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SeekByReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(1, receiver, WatchTogetherViewModel::class.java, "seekBy", "seekBy(J)V", 0),
    Function1<Long, Unit> {
    override fun invoke(p1: Long) {
        (this.receiver as WatchTogetherViewModel).seekBy(p1)
    }
}
