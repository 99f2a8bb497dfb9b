package com.obnetor.xfdm.data.status

import app.status.AffectedService
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire form of a monitor affected by an incident.
 */
@Serializable
data class AffectedMonitorDto(
    @SerialName("monitor_id") val monitorId: String = "",
    val impact: String = "",
) {
    /**
     * Missing fields decode as empty strings; the impact text is converted by monitorHealthOf.
     */
    fun toDomain(): AffectedService = AffectedService(
        monitorId = monitorId,
        health = impact.monitorHealthOf(),
    )
}
