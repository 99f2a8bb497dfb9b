/*
 * Decoded support issue reply; a missing error field becomes null.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.Serializable

@Serializable
internal data class SupportIssueResponseDto(
    val ok: Boolean,
    val error: String? = null,
)
