/*
 * Playback controls that can pause or seek to a position in milliseconds.
 */
package com.obnetor.xfdm.core.media.danmaku;

public interface TimelineControls {
  void pause();

  void seekTo(long positionMs);
}
