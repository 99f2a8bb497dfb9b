/*
 * Exposes a Flow of the schedule plus a suspending call that schedules by a Duration.
 */
package com.obnetor.xfdm.domain.repository;

import java.time.Duration;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface SyncScheduleRepository {
  Flow observeSchedule();

  Object schedule(Duration duration, Continuation continuation);
}
