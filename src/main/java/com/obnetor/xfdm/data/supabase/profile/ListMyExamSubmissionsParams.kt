/*
 * Serializable paging arguments, encoded as p_limit and p_offset, with neither one defaulted.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListMyExamSubmissionsParams(
    @SerialName("p_limit")
    val limit: Int,
    @SerialName("p_offset")
    val offset: Int
)
