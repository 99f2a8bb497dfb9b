package com.obnetor.xfdm.data.supabase.schedule;

import app.remote.RemotePayload;
import app.schedule.ScheduleFeed;

import kotlin.coroutines.Continuation;

/**
 * fetchSchedules is suspending.
 */
public interface ScheduleRemoteSource {
    Object fetchSchedules(Continuation<? super RemotePayload<ScheduleFeed>> continuation);

    /**
     * Unlike fetchSchedules, this is synchronous: it rebuilds a ScheduleFeed from a stored snapshot
     * for the given time.
     */
    ScheduleFeed getSchedule(String rawJson, long nowMillis);
}
