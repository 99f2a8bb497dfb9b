/*
 * Immutable incident and maintenance lists for the status capsule; hasItems is true when either
 * list has entries.
 */
package com.obnetor.xfdm.feature.play

import app.status.Incident
import app.status.Maintenance

data class PlayServiceStatusUiState(
    val incidents: List<Incident> = emptyList(),
    val maintenances: List<Maintenance> = emptyList(),
) {
    fun hasItems(): Boolean = incidents.isNotEmpty() || maintenances.isNotEmpty()
}
