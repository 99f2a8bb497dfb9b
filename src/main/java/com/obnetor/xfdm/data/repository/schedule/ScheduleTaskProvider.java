/*
 * Builds a ScheduleQuery from an ItemSourceRepository through
 * ScheduleFactory.Companion.createScheduleQuery and returns what d.d gives back for it.
 */
package com.obnetor.xfdm.data.repository.schedule;

import com.obnetor.xfdm.domain.repository.ItemSourceRepository;

import dagger.internal.d;
import dagger.internal.e;

import schedule.ScheduleQuery;

public abstract class ScheduleTaskProvider implements e<ScheduleQuery> {
    public static ScheduleQuery provide(ItemSourceRepository appRepository) {
        // Shares ScheduleFactory.Companion with ScheduleJobProvider; only the create method
        // differs.
        return d.d(ScheduleFactory.Companion.createScheduleQuery(appRepository));
    }

}
