/*
 * Seven supported room playback rates, with a tolerant lookup from a Double.
 */
package com.obnetor.xfdm.domain.model.watchtogether

import kotlin.math.abs

/** Playback rates supported in a watch room. */
enum class ValraLiaPlaybackRate(val value: Float) {
    X0_5(0.5f), X0_75(0.75f), X1(1.0f), X1_25(1.25f), X1_5(1.5f), X1_75(1.75f), X2(2.0f);

    companion object {
        /**
         * The Float is widened and compared within 1e-6, so 1.25 gives X1_25 and 3.0 gives null.
         */
        fun fromValue(value: Double): ValraLiaPlaybackRate? =
            entries.firstOrNull { abs(it.value - value) < 1e-6 }
    }
}
