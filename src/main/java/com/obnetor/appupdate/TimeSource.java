package com.obnetor.appupdate;

public interface TimeSource {
  /**
   * Current time in milliseconds, behind an interface so a fixed value can be supplied.
   */
  long nowMillis();
}
