package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Params map to the RPC parameters `p_occurrence_id`, `p_limit`, `p_offset`.
 */
@Serializable
internal data class MyBrasaNexRpcParams(
    @SerialName("p_occurrence_id")
    val occurrenceId: String? = null,
    @SerialName("p_limit")
    val limit: Int = 20,
    @SerialName("p_offset")
    val offset: Int = 0,
)
