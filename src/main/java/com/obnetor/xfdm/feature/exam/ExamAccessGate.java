/*
 * isEnabled returns true unconditionally, with no input or stored state.
 */
package com.obnetor.xfdm.feature.exam;

public abstract class ExamAccessGate {
    public static boolean isEnabled() {
        return true;
    }
}
