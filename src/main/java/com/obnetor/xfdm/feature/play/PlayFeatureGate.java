/*
 * isEnabled always returns true and reads no configuration or state.
 */
package com.obnetor.xfdm.feature.play;

public abstract class PlayFeatureGate {
    public static boolean isEnabled() {
        return true;
    }
}
