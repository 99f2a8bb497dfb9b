/*
 * Immutable value that pairs a count of consecutive failures with an epoch-seconds time to retry
 * at. Equality and hashing cover both fields, so two throttles with the same pair are
 * interchangeable as map or set keys.
 */
package com.obnetor.xfdm.core.datastore.update;

public final class AppUpdateThrottle {
  public final int consecutiveFailures;

  public final long retryAtEpochSeconds;

  public AppUpdateThrottle(int consecutiveFailures, long retryAtEpochSeconds) {
    this.consecutiveFailures = consecutiveFailures;
    this.retryAtEpochSeconds = retryAtEpochSeconds;
  }

  public final int getConsecutiveFailures() {
    return this.consecutiveFailures;
  }

  public final long getRetryAtEpochSeconds() {
    return this.retryAtEpochSeconds;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof AppUpdateThrottle)) return false;
    AppUpdateThrottle that = (AppUpdateThrottle) other;
    if (this.consecutiveFailures != that.consecutiveFailures) return false;
    return this.retryAtEpochSeconds == that.retryAtEpochSeconds;
  }

  @Override
  public int hashCode() {
    // The two fields are mixed with the usual 31 multiplier: for 2 failures and a retry time of
    // 10, the hash is 31 * 2 + 10 = 72.
    int result = Integer.hashCode(consecutiveFailures);
    result = 31 * result + Long.hashCode(retryAtEpochSeconds);
    return result;
  }

  @Override
  public String toString() {
    return "AppUpdateThrottle(consecutiveFailures=" + consecutiveFailures + ", retryAtEpochSeconds=" + retryAtEpochSeconds + ")";
  }
}
