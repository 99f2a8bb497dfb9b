/*
 * Holds the decoded form of one maintenance event and converts it into the shared Maintenance
 * model.
 */
package com.obnetor.xfdm.data.status

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.status.Maintenance

/**
 * Only maintenance_event_id is required when decoding; any other absent field falls back to an
 * empty string or list, or to 0 for times.
 */
@Serializable
data class MaintenanceDto(
    @SerialName("maintenance_event_id") val maintenanceEventId: Long,
    val title: String = "",
    val description: String = "",
    val status: String = "",
    @SerialName("starts_at") val startsAt: Long = 0,
    @SerialName("ends_at") val endsAt: Long = 0,
    val affected: List<String> = emptyList(),
) {
    /**
     * Times and affected IDs are passed through unchanged; only the raw status text is converted,
     * through maintenanceStatusOf.
     */
    fun toDomain(): Maintenance = Maintenance(
        eventId = maintenanceEventId,
        title = title,
        description = description,
        status = status.maintenanceStatusOf(),
        startsAtEpochSeconds = startsAt,
        endsAtEpochSeconds = endsAt,
        affectedMonitorIds = affected,
    )
}
