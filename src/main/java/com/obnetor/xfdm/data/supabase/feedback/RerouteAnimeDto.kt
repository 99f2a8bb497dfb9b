/*
 * Carries one reroute suggestion; a missing id or title decodes as null.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.Serializable

@Serializable
data class RerouteAnimeDto(
    val id: Long? = null,
    val title: String? = null,
)
