/*
 * Returns ClockReadings directly, without a Flow or suspension.
 */
package com.obnetor.xfdm.domain.repository;

import adfree.ClockReadings;

public interface SessionStateRepository {
  ClockReadings observeState();
}
