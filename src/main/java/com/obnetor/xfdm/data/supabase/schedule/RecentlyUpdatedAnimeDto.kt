/*
 * Decodes one recently updated row, keeping only its id.
 */
package com.obnetor.xfdm.data.supabase.schedule

import kotlinx.serialization.Serializable

@Serializable
internal data class RecentlyUpdatedAnimeDto(
    val id: Long,
)
