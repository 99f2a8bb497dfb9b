package com.obnetor.xfdm.core.media.cache;

public abstract class CacheSizeCalculator {
  // 5% of the given total, kept between 2 GiB and 8 GiB.
  public static final long computeCacheSize(long totalBytes) {
    // Integer division: a total of 100 GiB gives 5 GiB before the bounds apply.
    return Math.min(Math.max(totalBytes / 20, 2147483648L), 8589934592L);
  }
}
