package com.obnetor.xfdm.data.supabase.schedule;

import app.schedule.ScheduleFeed;

import kotlin.coroutines.Continuation;

/**
 * fetchSchedules is suspending.
 */
public interface ScheduleRemoteSource {
    Object fetchSchedules(Continuation continuation);

    /**
     * Unlike fetchSchedules, this is synchronous and returns a ScheduleFeed directly.
     */
    ScheduleFeed getSchedule(String localDate, long rollTime);
}
