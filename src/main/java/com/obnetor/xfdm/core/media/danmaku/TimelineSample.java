/*
 * Immutable snapshot of playback holding its position, the elapsed-realtime moment it was taken,
 * whether it was playing, and its speed. Equality and hashing use all four fields.
 */
package com.obnetor.xfdm.core.media.danmaku;

public final class TimelineSample {
  public final long positionMs;

  public final long elapsedRealtimeMs;

  public final boolean isPlaying;

  public final float playbackSpeed;

  public TimelineSample(long positionMs, long elapsedRealtimeMs, boolean isPlaying,
      float playbackSpeed) {
    this.positionMs = positionMs;
    this.elapsedRealtimeMs = elapsedRealtimeMs;
    this.isPlaying = isPlaying;
    this.playbackSpeed = playbackSpeed;
  }

  public final long getElapsedRealtimeMs() {
    return this.elapsedRealtimeMs;
  }

  public final float getPlaybackSpeed() {
    return this.playbackSpeed;
  }

  public final long getPositionMs() {
    return this.positionMs;
  }

  public final boolean isPlaying() {
    return this.isPlaying;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof TimelineSample)) return false;
    TimelineSample that = (TimelineSample) other;
    if (this.positionMs != that.positionMs) return false;
    if (this.elapsedRealtimeMs != that.elapsedRealtimeMs) return false;
    if (this.isPlaying != that.isPlaying) return false;
    // Float.compare, unlike ==, treats two NaN speeds as equal and tells 0.0f from -0.0f, matching
    // Float.hashCode below so equal samples hash alike.
    return Float.compare(this.playbackSpeed, that.playbackSpeed) == 0;
  }

  @Override
  public int hashCode() {
    // For position 0, elapsed 0, not playing and speed 1.0f: 0, then 0, then 1237 from
    // Boolean.hashCode(false), then 31 * 1237 + 1065353216 = 1065391563.
    int result = Long.hashCode(positionMs);
    result = 31 * result + Long.hashCode(elapsedRealtimeMs);
    result = 31 * result + Boolean.hashCode(isPlaying);
    result = 31 * result + Float.hashCode(playbackSpeed);
    return result;
  }

  @Override
  public String toString() {
    return "TimelineSample(positionMs=" + positionMs + ", elapsedRealtimeMs=" + elapsedRealtimeMs + ", isPlaying=" + isPlaying + ", playbackSpeed=" + playbackSpeed + ")";
  }
}
