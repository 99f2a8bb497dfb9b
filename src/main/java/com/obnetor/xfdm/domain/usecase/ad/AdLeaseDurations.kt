package com.obnetor.xfdm.domain.usecase.ad

import java.time.Duration

/** Upper bound for rewarded ad-free lease durations. */
internal object AdLeaseDurations {
    /**
     * A 24h duration is accepted; zero, negative or 24h plus one second is rejected.
     */
    val PlaybackRewardDuration: Duration = Duration.ofHours(24)

    /** A duration is valid when it is positive and not longer than [PlaybackRewardDuration]. */
    fun isValidDuration(duration: Duration): Boolean =
        !duration.isZero && !duration.isNegative && duration <= PlaybackRewardDuration
}
