/*
 * Serializable reply holding a success flag and an optional error message.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.Serializable

/**
 * Replies without an error field still decode, since it defaults to null.
 */
@Serializable
data class AddOccurrenceResponseDto(
    val ok: Boolean,
    val error: String? = null,
)
