/*
 * Danmaku sync: set the position, release, or look up a nullable timestamp for an x, y, width,
 * height rectangle.
 */
package com.obnetor.xfdm.core.media.danmaku;

public interface DanmakuSyncController {
  Long findTimestamp(float x, float y, float width, float height);

  void release();

  void setPosition(long durationMs);
}
