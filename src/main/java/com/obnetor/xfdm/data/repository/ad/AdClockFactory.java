/*
 * Dagger provider that builds the AdClock from AdModule and throws if that call returns null.
 */
package com.obnetor.xfdm.data.repository.ad;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class AdClockFactory implements Factory {
    public static AdClock provideClock() {
        return (AdClock) Preconditions.checkNotNullFromProvides(AdModule.Companion.provideClock());
    }
}
