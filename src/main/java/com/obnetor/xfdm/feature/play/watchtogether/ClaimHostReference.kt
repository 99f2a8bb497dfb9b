/*
 * Wraps a WatchTogetherViewModel as a no-argument Function0 whose invoke casts the bound receiver
 * back and calls claimHost.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClaimHostReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(0, receiver, WatchTogetherViewModel::class.java, "claimHost", "claimHost()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as WatchTogetherViewModel).claimHost()
    }
}
