/*
 * Process-wide holder: one shared instance, a static AtomicInteger counter starting at 0, and a
 * static volatile int state starting at -1; volatile makes a setState on one thread visible to
 * getState on another.
 */
package com.obnetor.xfdm.core.media.danmaku;

import java.util.concurrent.atomic.AtomicInteger;

public final class DanmakuState {
  public static final DanmakuState instance;

  public static final AtomicInteger engineCounter;

  public static volatile int state;

  static {
    DanmakuState local = new DanmakuState();
    instance = local;
    engineCounter = new AtomicInteger(0);
    state = -1;
  }

  public final int getState() {
    return state;
  }

  public final AtomicInteger getEngineCounter() {
    return engineCounter;
  }

  public static void setState(int i) {
    state = i;
  }
}
