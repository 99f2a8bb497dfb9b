package com.obnetor.xfdm.ad;

import java.time.Clock;

public abstract class ClockModule implements dagger.internal.e {
  public static Clock provideClock() {
    // This Clock is the one the coordinator and the ad use cases receive.
    return (Clock) dagger.internal.d.d(AdModule.INSTANCE.provideClock());
  }
}
