/*
 * Supplies the ClockSource binding from ClientTrustFactory.INSTANCE.createClockSource, which takes
 * no arguments; a null result throws NullPointerException.
 */
package com.obnetor.xfdm.data.repository.clienttrust;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class ClockSourceProvider implements Factory {
    public static ClockSource provideClockSource() {
        return Preconditions.checkNotNullFromProvides(ClientTrustFactory.INSTANCE.createClockSource());
    }
}
