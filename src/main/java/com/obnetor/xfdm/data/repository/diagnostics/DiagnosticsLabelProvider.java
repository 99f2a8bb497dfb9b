/*
 * Passes the given String through DiagnosticsFactory.INSTANCE.createLabel and returns the result,
 * throwing NullPointerException if that result is null.
 */
package com.obnetor.xfdm.data.repository.diagnostics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class DiagnosticsLabelProvider implements Factory {
    public static String provideLabel(String value) {
        return Preconditions.checkNotNullFromProvides(DiagnosticsFactory.INSTANCE.createLabel(value));
    }
}
