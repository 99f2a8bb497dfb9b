/*
 * Rollout switch; isEnabled returns true on every call, with no condition.
 */
package com.obnetor.xfdm.feature.play.watchtogether;

public abstract class WatchTogetherRolloutGate {
    public static boolean isEnabled() {
        return true;
    }
}
