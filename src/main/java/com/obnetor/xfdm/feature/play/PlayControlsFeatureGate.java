/*
 * isEnabled returns true unconditionally, with no input or stored state.
 */
package com.obnetor.xfdm.feature.play;

public abstract class PlayControlsFeatureGate {
    public static boolean isEnabled() {
        return true;
    }
}
