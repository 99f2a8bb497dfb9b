/*
 * Serializable paging arguments with an optional status, encoded as p_status, p_limit and
 * p_offset.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status defaults to null, while limit and offset must always be supplied.
 */
@Serializable
internal data class GetMyOrdersParams(
    @SerialName("p_status")
    val status: String? = null,
    @SerialName("p_limit")
    val limit: Int,
    @SerialName("p_offset")
    val offset: Int
)
