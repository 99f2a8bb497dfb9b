/*
 * Wraps leave as a Function0; arity 0 and the leave()V descriptor given to the base class describe
 * that call.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LeaveRoomReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(0, receiver, WatchTogetherViewModel::class.java, "leave", "leave()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as WatchTogetherViewModel).leave()
    }
}
