/*
 * Binds simulateMediaFailed as a Function0; each invoke casts the stored receiver back to
 * WatchTogetherViewModel and calls it with no arguments.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SimulateMediaFailedReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(0, receiver, WatchTogetherViewModel::class.java, "simulateMediaFailed", "simulateMediaFailed()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as WatchTogetherViewModel).simulateMediaFailed()
    }
}
