/*
 * Serializable reply holding a success flag, a list of items and optional error text.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as false, an empty list and null.
 */
@Serializable
internal data class MyBrasaNexResponseDto(
    val ok: Boolean = false,
    val items: List<MyBrasaNexItemDto> = emptyList(),
    val error: String? = null,
)
