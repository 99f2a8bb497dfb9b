package app.status

import com.obnetor.xfdm.domain.model.status.MonitorHealth

/** A monitor an incident touches, with the health the incident gives it. */
data class AffectedService(
    val monitorId: String,
    val health: MonitorHealth,
)
