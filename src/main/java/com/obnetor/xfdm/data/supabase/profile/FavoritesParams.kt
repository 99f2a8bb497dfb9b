/*
 * RPC parameters named p_status, p_page and p_page_size. The status is nullable, while page and
 * page size are required.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class FavoritesParams(
    @SerialName("p_status") val status: Int?,
    @SerialName("p_page") val page: Int,
    @SerialName("p_page_size") val pageSize: Int,
)
