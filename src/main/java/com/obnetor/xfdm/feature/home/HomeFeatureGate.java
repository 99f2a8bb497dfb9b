/*
 * isEnabled always returns true and reads no configuration or state.
 */
package com.obnetor.xfdm.feature.home;

public abstract class HomeFeatureGate {
    public static boolean isEnabled() {
        return true;
    }
}
