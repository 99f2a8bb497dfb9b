/*
 * Maps counts and byte sizes to coarse string buckets for analytics parameters; the to* methods
 * are extension-style aliases that delegate unchanged.
 */
package com.obnetor.xfdm.core.analytics;

public abstract class AnalyticsBucketsKt {
    public static final String countBucket(long value) {
        // Negative counts also land in "0"; for example 7 gives "2_10", 50 gives "11_50" and 51
        // gives "51_plus".
        if (value <= 0L) {
            return "0";
        } else if (value == 1L) {
            return "1";
        } else if (value <= 10L) {
            return "2_10";
        } else {
            return value <= 50L ? "11_50" : "51_plus";
        }
    }

    public static final String toCountBucket(long $this$toCountBucket) {
        return countBucket($this$toCountBucket);
    }

    public static final String sizeBucket(long value) {
        // Thresholds are decimal megabytes with exclusive upper bounds: 4,999,999 bytes is "1_5mb"
        // while 5,000,000 is "5_10mb"; negative sizes fall in "lt_1mb".
        if (value < 1000000L) {
            return "lt_1mb";
        } else if (value < 5000000L) {
            return "1_5mb";
        } else if (value < 10000000L) {
            return "5_10mb";
        } else if (value < 30000000L) {
            return "10_30mb";
        } else {
            return value < 50000000L ? "30_50mb" : "50mb_plus";
        }
    }

    public static final String toSizeBucket(long $this$toSizeBucket) {
        return sizeBucket($this$toSizeBucket);
    }
}
