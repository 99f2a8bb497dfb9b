/*
 * Detail feature flag; isEnabled always returns true and reads no configuration.
 */
package com.obnetor.xfdm.feature.detail;

public abstract class DetailFeatureFlagKt {
    public static boolean isEnabled() {
        return true;
    }
}
