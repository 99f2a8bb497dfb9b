/*
 * Binds dismissRoom on a WatchTogetherViewModel as a Function0; invoke casts the stored receiver
 * and makes the call.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissRoomReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(0, receiver, WatchTogetherViewModel::class.java, "dismissRoom", "dismissRoom()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as WatchTogetherViewModel).dismissRoom()
    }
}
