/*
 * Deserializes external danmaku comments; a missing comments field yields an empty list.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.Serializable

@Serializable
internal data class ExternalDanmakuResponseDto(
    val comments: List<ExternalDanmakuDto> = emptyList()
)
