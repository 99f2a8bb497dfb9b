/*
 * Adapts create to Function1: invoke passes its Long unchanged to create on the bound
 * WatchTogetherViewModel.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CreateRoomReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(1, receiver, WatchTogetherViewModel::class.java, "create", "create(J)V", 0),
    Function1<Long, Unit> {
    override fun invoke(p1: Long) {
        (this.receiver as WatchTogetherViewModel).create(p1)
    }
}
