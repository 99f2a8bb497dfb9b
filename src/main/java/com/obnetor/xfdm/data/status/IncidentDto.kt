package com.obnetor.xfdm.data.status

import app.status.Incident
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only incident_id is required when decoding; every other field falls back to its default when
 * absent.
 */
@Serializable
data class IncidentDto(
    @SerialName("incident_id")
    val incidentId: Long,
    val title: String = "",
    val status: String = "",
    val state: String = "",
    @SerialName("started_at")
    val startedAt: Long? = null,
    @SerialName("resolved_at")
    val resolvedAt: Long? = null,
    val affected: List<AffectedMonitorDto> = emptyList(),
    val updates: List<IncidentUpdateDto> = emptyList(),
) {
    /**
     * isResolved is true only when status equals "resolved", ignoring case, so "RESOLVED" counts
     * and any other value gives false.
     */
    fun toDomain(): Incident = Incident(
        incidentId = incidentId,
        title = title,
        isResolved = status.equals("resolved", ignoreCase = true),
        state = state,
        startedAtEpochSeconds = startedAt,
        resolvedAtEpochSeconds = resolvedAt,
        affected = affected.map { it.toDomain() },
        updates = updates.map { it.toDomain() },
    )
}
