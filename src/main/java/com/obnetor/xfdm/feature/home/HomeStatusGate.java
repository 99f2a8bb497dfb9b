/*
 * isEnabled returns true unconditionally; nothing is read or stored.
 */
package com.obnetor.xfdm.feature.home;

public abstract class HomeStatusGate {
    public static boolean isEnabled() {
        return true;
    }
}
