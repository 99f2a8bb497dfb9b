/*
 * isEnabled returns true unconditionally; nothing is read or stored.
 */
package com.obnetor.xfdm.feature.play;

public abstract class PlayPanelFeatureGate {
    public static boolean isEnabled() {
        return true;
    }
}
