/*
 * Decodes a row pairing a tag with its anime count.
 */
package com.obnetor.xfdm.data.supabase.discover

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing anime_count field decodes as 0.
 */
@Serializable
data class AnimeMetaTagRow(
    @SerialName("tag") val tag: String,
    @SerialName("anime_count") val animeCount: Long = 0,
)
