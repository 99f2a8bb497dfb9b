/*
 * Category feature flag; isEnabled always returns true and reads no configuration.
 */
package com.obnetor.xfdm.feature.discover;

public abstract class CategoryFeatureFlagKt {
    public static boolean isEnabled() {
        return true;
    }
}
