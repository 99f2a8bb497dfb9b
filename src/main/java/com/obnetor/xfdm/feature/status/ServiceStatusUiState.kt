/*
 * Holds the status screen's state and derives its lists. Open incidents and all maintenances come
 * from updates, and history is filtered by id to drop entries already listed there.
 */
package com.obnetor.xfdm.feature.status

import com.obnetor.xfdm.domain.model.status.DataFreshness
import app.status.Incident
import app.status.Maintenance
import app.status.ServiceHistory
import app.status.ServiceStatus
import app.status.ServiceUpdates

/**
 * Defaults describe a first load: loading, with no data, error or failures yet.
 */
data class ServiceStatusUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isHistoryLoading: Boolean = false,
    val status: ServiceStatus? = null,
    val updates: ServiceUpdates? = null,
    val history: ServiceHistory? = null,
    val errorMessage: String? = null,
    val consecutiveFailures: Int = 0,
    val incidentDetail: IncidentDetailUiState? = null,
) {
    /**
     * A null updates or incident list yields an empty list, not null.
     */
    val activeUpdates: List<Incident>
        get() = updates?.incidents?.filterNot { it.isResolved }.orEmpty()

    val historyNotInUpdates: List<Incident>
        get() {
            // Only unresolved ids are excluded, so a resolved incident present in both updates and
            // history still shows here.
            val activeIds = activeUpdates.map { it.incidentId }.toSet()
            return history?.incidents?.filter { it.incidentId !in activeIds }.orEmpty()
        }

    val allUpdates: List<Maintenance>
        get() = updates?.maintenances.orEmpty()

    val historyNotInUpdatesById: List<Maintenance>
        get() {
            // Unlike incidents, every maintenance in updates is matched, whatever its state.
            val ids = allUpdates.map { it.eventId }.toSet()
            return history?.maintenances?.filter { it.eventId !in ids }.orEmpty()
        }

    /**
     * A null status counts as not unknown, so this is false before the first load.
     */
    val isStatusUnknown: Boolean
        get() = status?.freshness == DataFreshness.UNKNOWN

    /** True if any of status, updates or history is stale. */
    val isStale: Boolean
        get() = status?.freshness == DataFreshness.STALE ||
                updates?.freshness == DataFreshness.STALE ||
                history?.freshness == DataFreshness.STALE
}
