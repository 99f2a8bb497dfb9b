/*
 * Carries a download rendition's id and expected byte count as a serializable record.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when either JSON key is missing.
 */
@Serializable
data class AndroidMediaDownloadRenditionDto(
    val id: String? = null,
    @SerialName("expected_bytes") val expectedBytes: Long? = null,
)
