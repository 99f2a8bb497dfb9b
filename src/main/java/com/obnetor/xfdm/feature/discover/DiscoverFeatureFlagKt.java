/*
 * Discover feature flag; isEnabled returns true on every call.
 */
package com.obnetor.xfdm.feature.discover;

public abstract class DiscoverFeatureFlagKt {
    public static boolean isEnabled() {
        return true;
    }
}
