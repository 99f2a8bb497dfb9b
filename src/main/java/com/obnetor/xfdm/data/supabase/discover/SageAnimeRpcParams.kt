/*
 * Packs page number, page size and sort key into p_-prefixed JSON keys for a remote call; none has
 * a default.
 */
package com.obnetor.xfdm.data.supabase.discover

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SageAnimeRpcParams(
    @SerialName("p_page") val page: Int,
    @SerialName("p_items_per_page") val itemsPerPage: Int,
    @SerialName("p_sort_by") val sortBy: String,
)
