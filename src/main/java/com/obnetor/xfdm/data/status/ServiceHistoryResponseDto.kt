/*
 * Decodes a service-history payload in which every field has a default, so an absent key yields an
 * empty string, zero or empty list rather than a decoding error, then converts it into a domain
 * ServiceHistory.
 */
package com.obnetor.xfdm.data.status

import com.obnetor.xfdm.domain.model.status.DataFreshness
import com.obnetor.xfdm.domain.model.status.ServiceId
import app.status.ServiceHistory
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire shape of a service's history: its incidents and maintenances
 * between `from` and `to`.
 */
@Serializable
internal data class ServiceHistoryResponseDto(
    val service: String = "",
    @SerialName("generated_at")
    val generatedAt: Long = 0,
    @SerialName("data_state")
    val dataState: String = "",
    val from: Long = 0,
    val to: Long = 0,
    val incidents: List<IncidentDto> = emptyList(),
    val maintenances: List<MaintenanceDto> = emptyList(),
) {
    fun toDomain(fallbackService: ServiceId): ServiceHistory = ServiceHistory(
        service = service.serviceIdBySlugOrDefault(fallbackService),
        generatedAtEpochSeconds = generatedAt,
        freshness = dataState.dataFreshnessOf(),
        fromEpochSeconds = from,
        toEpochSeconds = to,
        incidents = incidents.map { it.toDomain() },
        maintenances = maintenances.map { it.toDomain() },
    )
}
