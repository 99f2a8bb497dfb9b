package com.obnetor.xfdm.data.repository.schedule

import com.obnetor.xfdm.domain.repository.ItemSourceRepository
import usecase.ScheduleQuery
import usecase.ScheduleSync

/**
 * Only companion functions exist; each use case wraps the given repository.
 */
abstract class ScheduleFactory {
    companion object {
        fun createScheduleQuery(repository: ItemSourceRepository): ScheduleQuery =
            ScheduleQuery(repository)
        fun createScheduleSync(repository: ItemSourceRepository): ScheduleSync =
            ScheduleSync(repository)
    }
}
