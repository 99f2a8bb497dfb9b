/*
 * Builds a ScheduleSync from an ItemSourceRepository through
 * ScheduleFactory.Companion.createScheduleSync, returning what d.d gives back for that result.
 */
package com.obnetor.xfdm.data.repository.schedule;

import com.obnetor.xfdm.domain.repository.ItemSourceRepository;

import dagger.internal.d;
import dagger.internal.e;

import schedule.ScheduleSync;

/**
 * Abstract, so callers use the static provide without an instance.
 */
public abstract class ScheduleJobProvider implements e<ScheduleSync> {

    public static ScheduleSync provide(ItemSourceRepository appRepository) {
        return d.d(ScheduleFactory.Companion.createScheduleSync(appRepository));
    }

}
