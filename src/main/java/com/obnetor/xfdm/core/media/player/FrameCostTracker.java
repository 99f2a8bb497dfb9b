/*
 * Keeps a running average of the gaps between successive timestamps passed to recordFrameTime and
 * hands out consistent copies through snapshot; both methods take the same lock.
 */
package com.obnetor.xfdm.core.media.player;

/**
 * Tracks an exponentially weighted moving average of frame intervals.
 *
 * Thread-safe via lock synchronization.
 */
public final class FrameCostTracker {
    private final static double EWMA_ALPHA = 0.25;
    private final static long MAX_REASONABLE_FRAME_TIME_NS = 250000000L;
    public long lastFrameNanos;
    public Double ewmaNanos;
    public int samples;
    public final Object lock = new Object();

    public final void recordFrameTime(long nanos) {
        synchronized (lock) {
            long previous = this.lastFrameNanos;
            // Stored even when the interval is rejected, so after a stall the next interval is
            // measured from the stalled frame.
            this.lastFrameNanos = nanos;
            // A stored value of 0 means there is no earlier frame, so the first call only records
            // its time.
            if (previous != 0L) {
                long interval = nanos - previous;
                // Ignore non-positive intervals and long stalls.
                if (interval > 0L && interval <= MAX_REASONABLE_FRAME_TIME_NS) {
                    Double current = this.ewmaNanos;
                    // The first accepted interval seeds the average, and later ones move it a
                    // quarter of the way. For example, 16 ms followed by 20 ms gives 16 + 4 × 0.25
                    // = 17 ms.
                    this.ewmaNanos = current == null ? Double.valueOf(interval)
                            : Double.valueOf(current.doubleValue() + (interval - current.doubleValue()) * EWMA_ALPHA);
                    samples++;
                }
            }
        }
    }

    public final Anime4kFrameCostSnapshot snapshot() {
        Anime4kFrameCostSnapshot snapshot;
        synchronized (lock) {
            Double current = this.ewmaNanos;
            // Until an interval is accepted this reports 0 samples and 0.0.
            snapshot = new Anime4kFrameCostSnapshot(samples, current != null ? current.doubleValue() : 0.0);
        }
        return snapshot;
    }
}
