/*
 * UI state for one incident's detail: the loaded incident, a loading flag and an error.
 */
package com.obnetor.xfdm.feature.status

import app.status.Incident

data class IncidentDetailUiState(
    val incidentId: Long,
    val incident: Incident? = null,
    val isLoading: Boolean = false,
    val error: IncidentDetailError? = null,
)
