/*
 * Supplies a TimeSource, obtained by calling provideAppUpdateVerifier on the shared AppModule
 * instance.
 */
package com.obnetor.appupdate;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class ClockFactory implements Factory {
    public static TimeSource create() {
        return (TimeSource) Preconditions.d(AppModule.INSTANCE.provideAppUpdateVerifier());
    }
}
