/*
 * Binds resetInvite as a Function0; invoke takes no input and calls resetInvite on the receiver
 * given at construction.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ResetInviteReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(0, receiver, WatchTogetherViewModel::class.java, "resetInvite", "resetInvite()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as WatchTogetherViewModel).resetInvite()
    }
}
