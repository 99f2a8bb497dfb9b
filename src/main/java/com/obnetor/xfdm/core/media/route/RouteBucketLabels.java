/*
 * Each bucket's upper bound is exclusive, and sizes of zero or less read "0".
 */
package com.obnetor.xfdm.core.media.route;

/**
 * Human-readable labels for size and latency buckets.
 */
public abstract class RouteBucketLabels {
    public static final String formatSizeBucket(long weightBytes) {
        return weightBytes <= 0L ? "0" : (weightBytes < 131072L ? "<128 KiB" : (weightBytes < 262144L ? "128–256 KiB" : (weightBytes < 524288L ? "256–512 KiB" : "≥512 KiB")));
    }

    public static final String formatLatencyBucket(long latencyNanos) {
        // Integer division truncates, so 499,999,999 ns becomes 499 ms and reads 200–500 ms;
        // negative latencies fall into <200 ms.
        long ms = latencyNanos / (long)1000000;
        return ms < 200L ? "<200 ms" : (ms < 500L ? "200–500 ms" : (ms < 1000L ? "0.5–1 s" : (ms < 2000L ? "1–2 s" : (ms < 3000L ? "2–3 s" : "≥3 s"))));
    }
}
