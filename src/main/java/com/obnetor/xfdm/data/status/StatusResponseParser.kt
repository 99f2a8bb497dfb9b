package com.obnetor.xfdm.data.status

import app.status.Incident
import app.status.ServiceHistory
import app.status.ServiceStatus
import app.status.ServiceUpdates
import com.obnetor.xfdm.domain.model.status.ServiceId
import javax.inject.Inject
import kotlinx.serialization.json.Json

/**
 * 统一解析 status host 返回的 JSON 业务响应。
 */
class StatusResponseParser @Inject constructor() {
    /**
     * Unknown keys are skipped, and with coerceInputValues a null or unknown enum value for a
     * non-null field falls back to the property default, so "error": null yields an empty string.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    fun parseServiceStatus(rawJson: String, service: ServiceId): ServiceStatus {
        return json.decodeFromString(ServiceStatusResponseDto.serializer(), rawJson).toDomain(service)
    }

    fun parseServiceUpdates(rawJson: String, service: ServiceId): ServiceUpdates {
        return json.decodeFromString(ServiceUpdatesResponseDto.serializer(), rawJson).toDomain(service)
    }

    fun parseIncidentDetail(rawJson: String): Incident {
        return json.decodeFromString(IncidentDetailResponseDto.serializer(), rawJson).incident.toDomain()
    }

    fun parseServiceHistory(rawJson: String, service: ServiceId): ServiceHistory {
        return json.decodeFromString(ServiceHistoryResponseDto.serializer(), rawJson).toDomain(service)
    }

    /**
     * Returns null when the body does not decode as StatusErrorResponseDto or when error is blank,
     * because runCatching swallows the decode exception.
     */
    fun parseErrorMessage(rawJson: String): String? {
        return runCatching {
            json.decodeFromString(StatusErrorResponseDto.serializer(), rawJson)
                .error
                .takeIf { it.isNotBlank() }
        }.getOrNull()
    }
}
