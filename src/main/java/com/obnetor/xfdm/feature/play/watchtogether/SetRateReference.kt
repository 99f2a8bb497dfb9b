package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaPlaybackRate
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The signature names ValraLiaPlaybackRate by its full package path; moving or renaming that
 * class requires updating this string.
 */
internal class SetRateReference(receiver: WatchTogetherViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        WatchTogetherViewModel::class.java,
        "setRate",
        "setRate(Lcom/obnetor/xfdm/domain/model/watchtogether/ValraLiaPlaybackRate;)V",
        0,
    ),
    Function1<ValraLiaPlaybackRate, Unit> {
    override fun invoke(p1: ValraLiaPlaybackRate) {
        (this.receiver as WatchTogetherViewModel).setRate(p1)
    }
}
