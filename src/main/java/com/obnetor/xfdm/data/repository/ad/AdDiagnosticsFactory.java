/*
 * Dagger provider for the ad-free diagnostics reporter, taken from AdModule;
 * checkNotNullFromProvides throws if the module returns null.
 */
package com.obnetor.xfdm.data.repository.ad;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class AdDiagnosticsFactory implements Factory {
    public static AdFreeDiagnosticsReporter provideDiagnosticsReporter() {
        return (AdFreeDiagnosticsReporter) Preconditions.checkNotNullFromProvides(AdModule.Companion.provideDiagnosticsReporter());
    }
}
