/*
 * Feature switch; isEnabled returns true on every call, with no condition.
 */
package com.obnetor.xfdm.feature.profile;

public abstract class ProfilePaymentGate {
    public static boolean isEnabled() {
        return true;
    }
}
