package com.obnetor.xfdm.data.status

import app.status.ServiceUpdates
import com.obnetor.xfdm.domain.model.status.ServiceId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 服务更新聚合接口响应 DTO。 */
@Serializable
data class ServiceUpdatesResponseDto(
    val service: String = "",
    @SerialName("generated_at") val generatedAt: Long = 0L,
    @SerialName("data_state") val dataState: String = "",
    val incidents: List<IncidentDto> = emptyList(),
    val maintenances: List<MaintenanceDto> = emptyList(),
) {
    fun toDomain(fallbackService: ServiceId): ServiceUpdates {
        // The slug from the body is resolved through serviceIdBySlugOrDefault, with
        // fallbackService handed in as the default; the parser passes the service it was called
        // with.
        val serviceId = service.serviceIdBySlugOrDefault(fallbackService)
        return ServiceUpdates(
            service = serviceId,
            generatedAtEpochSeconds = generatedAt,
            freshness = dataState.dataFreshnessOf(),
            incidents = incidents.map { it.toDomain() },
            maintenances = maintenances.map { it.toDomain() },
        )
    }
}
