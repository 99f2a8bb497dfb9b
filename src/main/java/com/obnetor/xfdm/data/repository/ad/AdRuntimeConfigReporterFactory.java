/*
 * Dagger provider that returns the logger from AdLoggingModule as the AdRuntimeConfigReporter and
 * throws if that logger is null.
 */
package com.obnetor.xfdm.data.repository.ad;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class AdRuntimeConfigReporterFactory implements Factory {
    public static AdRuntimeConfigReporter provideRuntimeConfigReporter() {
        return (AdRuntimeConfigReporter) Preconditions.checkNotNullFromProvides(AdLoggingModule.Companion.getLogger());
    }
}
