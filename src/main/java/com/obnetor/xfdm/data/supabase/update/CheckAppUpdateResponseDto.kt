/*
 * Holds the decoded JSON reply of an app-update check as a kotlinx.serialization class, with
 * @SerialName mapping each snake_case key onto a camelCase property.
 */
package com.obnetor.xfdm.data.supabase.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys defaulting to null may be absent from the JSON, but the seven without defaults must appear
 * or decoding throws; decision and reason_code decode as free strings, so unfamiliar values pass
 * without error.
 */
@Serializable
internal data class CheckAppUpdateResponseDto(
    @SerialName("schema_version") val schemaVersion: Int,
    val ok: Boolean,
    val decision: String,
    @SerialName("reason_code") val reasonCode: String,
    @SerialName("minimum_version_code") val minimumVersionCode: Int? = null,
    @SerialName("required_by") val requiredBy: String? = null,
    @SerialName("update_available") val updateAvailable: Boolean,
    @SerialName("force_update") val forceUpdate: Boolean,
    @SerialName("recovery_available") val recoveryAvailable: Boolean,
    @SerialName("recovery_action") val recoveryAction: String? = null,
    @SerialName("server_time") val serverTime: String? = null,
    @SerialName("cache_ttl_seconds") val cacheTtlSeconds: Long? = null,
    @SerialName("valid_until") val validUntil: String? = null,
    val release: AppUpdateReleaseDto? = null,
)
