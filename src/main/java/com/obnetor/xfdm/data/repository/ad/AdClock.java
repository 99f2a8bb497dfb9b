/*
 * Supplies the current Instant, so ad code reads the time from an injected source.
 */
package com.obnetor.xfdm.data.repository.ad;

import java.time.Instant;

public interface AdClock {
    Instant now();
}
