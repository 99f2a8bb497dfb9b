/*
 * Models the schedule screen as exactly one of three states: loading, loaded content with a chosen
 * weekday, or an error that counts repeated failures.
 */
package com.obnetor.xfdm.feature.schedule

import app.schedule.ScheduleFeed
import app.schedule.ScheduleWeekdaySection

sealed interface ScheduleUiState {
    data object Loading : ScheduleUiState

    /**
     * Content keeps the loaded feed together with the chosen weekday and its section, and notice
     * may be null.
     */
    data class Content(
        val feed: ScheduleFeed,
        val selectedWeekday: Int,
        val selectedSection: ScheduleWeekdaySection,
        val isRefreshing: Boolean,
        val notice: String?,
    ) : ScheduleUiState

    /**
     * Unlike Content's notice, message here is never null.
     */
    data class Error(
        val message: String,
        val consecutiveFailures: Int,
    ) : ScheduleUiState
}
