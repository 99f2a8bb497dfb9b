package com.obnetor.xfdm.data.repository.clienttrust;

import java.time.Instant;

/**
 * Production {@link ClockSource} backed by the system clock.
 */
public final class SystemClock implements ClockSource {
    public static final SystemClock INSTANCE = new SystemClock();

    @Override
    public long currentEpochSeconds() {
        // getEpochSecond floors, so any fractional second is dropped, never rounded up.
        return Instant.now().getEpochSecond();
    }
}
