/*
 * Adapts join to Function1<String, Unit>: invoke hands its String straight to join on the bound
 * WatchTogetherViewModel, with no checks.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.FunctionReferenceImpl

internal class JoinRoomReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(1, receiver, WatchTogetherViewModel::class.java, "join", "join(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(p1: String) {
        (this.receiver as WatchTogetherViewModel).join(p1)
    }
}
