/*
 * Holds the arguments of the leaderboard RPC, and each property is serialized under its
 * p_-prefixed key.
 */
package com.obnetor.xfdm.data.supabase.ranking

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Filters default to null and paging defaults to offset 0, limit 50.
 */
@Serializable
data class LeaderboardRpcParams(
    @SerialName("p_kind") val kind: String,
    @SerialName("p_type_id") val typeId: Long? = null,
    @SerialName("p_region") val region: String? = null,
    @SerialName("p_year") val year: Int? = null,
    @SerialName("p_limit") val limit: Int = 50,
    @SerialName("p_offset") val offset: Int = 0
)
