package com.obnetor.appupdate;

import java.time.Instant;

/**
 * Shared instance that holds no state. Each call reads the system clock again.
 */
public final class SystemClock2 implements TimeSource {
    public static final SystemClock2 INSTANCE = new SystemClock2();

    // Returns the current time in epoch seconds.
    @Override
    public long nowMillis() {
        return Instant.now().getEpochSecond();
    }
}
