/*
 * Kotlinx-serializable record mapping snake_case JSON keys onto five nullable string fields, so
 * any missing key decodes as null; the issued_at, valid_until and decision values stay plain
 * strings.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AndroidMediaDownloadLeaseDto(
    @SerialName("lease_id")
    val leaseId: String? = null,
    @SerialName("issued_at")
    val issuedAt: String? = null,
    @SerialName("valid_until")
    val validUntil: String? = null,
    @SerialName("subject_user_id")
    val subjectUserId: String? = null,
    val decision: String? = null,
)
