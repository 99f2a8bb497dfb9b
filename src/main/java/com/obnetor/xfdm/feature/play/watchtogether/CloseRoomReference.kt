package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.AdaptedFunctionReference

// Adapted reference: closeRoom is called with its default argument.
internal class CloseRoomReference(receiver: WatchTogetherViewModel) :
    AdaptedFunctionReference(0, receiver, WatchTogetherViewModel::class.java, "closeRoom", "closeRoom(Z)V", 0),
    Function0<Unit> {
    /**
     * The Boolean in "closeRoom(Z)V" is never passed, so changing closeRoom's default changes this
     * callback.
     */
    override fun invoke() {
        (this.receiver as WatchTogetherViewModel).closeRoom()
    }
}
