/*
 * Decodes an update patch's JSON into its URL, SHA-256 string, byte size and algorithm, mapping
 * snake_case keys with SerialName.
 */
package com.obnetor.xfdm.data.supabase.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has no default, so decoding fails if any key is missing.
 */
@Serializable
internal data class AppUpdatePatchDto(
    @SerialName("patch_url")
    val patchUrl: String,
    @SerialName("patch_sha256")
    val patchSha256: String,
    @SerialName("patch_size_bytes")
    val patchSizeBytes: Long,
    val algorithm: String,
)
