/*
 * Bundles the day window, type filter and paging arguments of the recently updated RPC, each
 * serialized under its p_-prefixed parameter name.
 */
package com.obnetor.xfdm.data.supabase.schedule

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RecentlyUpdatedAnimeRpcParams(
    @SerialName("p_days")
    val days: Int,
    @SerialName("p_type_id")
    val typeId: Int,
    @SerialName("p_limit")
    val limit: Int,
    @SerialName("p_offset")
    val offset: Int,
)
