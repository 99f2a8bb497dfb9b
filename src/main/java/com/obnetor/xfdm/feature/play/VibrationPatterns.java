/*
 * getPattern returns the shared array itself, so element writes reach every caller.
 */
package com.obnetor.xfdm.feature.play;

public abstract class VibrationPatterns {
    public static final long[] pattern = {500, 1500};

    public static final long[] getPattern() {
        return pattern;
    }
}
