/*
 * Passes the given String through DiagnosticsFactory.INSTANCE.createTag and returns the result,
 * throwing NullPointerException if that result is null.
 */
package com.obnetor.xfdm.data.repository.diagnostics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class DiagnosticsTagProvider implements Factory {
    public static String provideTag(String value) {
        return Preconditions.checkNotNullFromProvides(DiagnosticsFactory.INSTANCE.createTag(value));
    }
}
