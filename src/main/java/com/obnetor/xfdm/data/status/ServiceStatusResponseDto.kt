/*
 * Decodes a service-status payload and converts it into the domain ServiceStatus; the property
 * defaults let any absent key decode.
 */
package com.obnetor.xfdm.data.status

import com.obnetor.xfdm.domain.model.status.ServiceId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.status.ServiceStatus

/**
 * The SerialName annotations bind the snake_case keys generated_at and data_state to camelCase
 * properties.
 */
@Serializable
internal data class ServiceStatusResponseDto(
    val service: String = "",
    @SerialName("generated_at") val generatedAt: Long = 0,
    @SerialName("data_state") val dataState: String = "",
    val partial: Boolean = false,
    val monitors: List<MonitorStatusDto> = emptyList(),
) {
    /**
     * The caller's fallbackService goes to the slug lookup, generatedAt passes through as epoch
     * seconds, and each monitor converts itself.
     */
    fun toDomain(fallbackService: ServiceId): ServiceStatus =
        ServiceStatus(
            service = service.serviceIdBySlugOrDefault(fallbackService),
            generatedAtEpochSeconds = generatedAt,
            freshness = dataState.dataFreshnessOf(),
            partial = partial,
            monitors = monitors.map { it.toDomain() },
        )
}
