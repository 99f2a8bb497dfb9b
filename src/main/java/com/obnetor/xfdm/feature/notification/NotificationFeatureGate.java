/*
 * isEnabled always returns true and reads no configuration or state.
 */
package com.obnetor.xfdm.feature.notification;

public abstract class NotificationFeatureGate {
    public static boolean isEnabled() {
        return true;
    }
}
