package com.obnetor.xfdm.domain.usecase.watchtogether

import java.time.Instant

/**
 * One clock probe: the local monotonic send and receive times of a request and the server time
 * its answer carried. The server time is taken to fall at the midpoint of the round trip.
 */
data class ClockSample(val sentMs: Long, val receivedMs: Long, val serverTime: Instant) {
    val roundTripMs: Long get() = receivedMs - sentMs

    /** Server epoch time minus local monotonic time. */
    val offsetMs: Long get() = serverTime.toEpochMilli() - (sentMs + receivedMs) / 2
}
