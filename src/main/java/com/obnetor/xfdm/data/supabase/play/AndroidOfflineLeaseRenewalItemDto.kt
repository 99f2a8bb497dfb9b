/*
 * Holds one decoded JSON record for kotlinx.serialization, mapping its snake_case keys to Kotlin
 * properties through SerialName while the other properties keep their own names.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so an object that omits any key still decodes
 * with that property left null, and callers must check each field before use.
 */
@Serializable
internal data class AndroidOfflineLeaseRenewalItemDto(
    @SerialName("schema_version") val schemaVersion: Int? = null,
    @SerialName("download_id") val downloadId: String? = null,
    val decision: String? = null,
    val error: String? = null,
    @SerialName("lease_id") val leaseId: String? = null,
    @SerialName("issued_at") val issuedAt: String? = null,
    @SerialName("valid_until") val validUntil: String? = null,
    @SerialName("subject_user_id") val subjectUserId: String? = null,
    @SerialName("content_revision") val contentRevision: String? = null,
    @SerialName("current_revision") val currentRevision: String? = null,
    @SerialName("latest_revision") val latestRevision: String? = null,
    val reason: String? = null,
    @SerialName("effective_at") val effectiveAt: String? = null,
)
