/*
 * Immutable pair of the accepted-interval count and the averaged interval in nanoseconds, as
 * FrameCostTracker.snapshot builds it under the tracker's lock. A count of 0 comes with an average
 * of 0.0.
 */
package com.obnetor.xfdm.core.media.player;

public final class Anime4kFrameCostSnapshot {
    public final int samples;
    public final double ewmaNanos;

    public Anime4kFrameCostSnapshot(int samples, double ewmaNanos) {
        super();
        this.samples = samples;
        this.ewmaNanos = ewmaNanos;
    }

    public final double getEwmaNanos() {
        return this.ewmaNanos;
    }

    public final int getSamples() {
        return this.samples;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Anime4kFrameCostSnapshot)) {
            return false;
        }
        Anime4kFrameCostSnapshot snapshot = (Anime4kFrameCostSnapshot) other;
        if (samples != snapshot.samples) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the Double.hashCode used below.
        return Double.compare(ewmaNanos, snapshot.ewmaNanos) == 0;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(samples) * 31 + Double.hashCode(ewmaNanos);
    }

    @Override
    public String toString() {
        return "Anime4kFrameCostSnapshot(samples=" + samples + ", ewmaNanos=" + ewmaNanos + ")";
    }
}
