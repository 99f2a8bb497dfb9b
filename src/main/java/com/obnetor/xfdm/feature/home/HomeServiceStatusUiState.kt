/*
 * Groups the current service issues with a lookup from monitor id to display name.
 */
package com.obnetor.xfdm.feature.home

import app.status.Incident
import app.status.Maintenance

data class HomeServiceStatusUiState(
    val incidents: List<Incident> = emptyList(),
    val maintenances: List<Maintenance> = emptyList(),
    val monitorNames: Map<String, String> = emptyMap(),
) {
    /**
     * This is recomputed on every read, and monitorNames never affects it.
     */
    val hasAnyIssues: Boolean get() = incidents.isNotEmpty() || maintenances.isNotEmpty()
}
