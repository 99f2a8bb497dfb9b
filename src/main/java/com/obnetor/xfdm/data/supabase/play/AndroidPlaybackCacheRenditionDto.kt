/*
 * Maps a JSON object with optional id and path_prefix fields, and absent keys decode to null.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AndroidPlaybackCacheRenditionDto(
    val id: String? = null,
    @SerialName("path_prefix")
    val pathPrefix: String? = null,
)
