/*
 * Feature switch; isEnabled returns true on every call, with no condition.
 */
package com.obnetor.xfdm.feature.play;

public abstract class PlayFeatureGate2 {
    public static boolean isEnabled() {
        return true;
    }
}
