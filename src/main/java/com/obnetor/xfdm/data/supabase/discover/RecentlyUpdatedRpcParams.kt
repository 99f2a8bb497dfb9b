/*
 * Packs a day window, optional type and region filters, and limit/offset paging into p_-prefixed
 * JSON keys for a remote call.
 */
package com.obnetor.xfdm.data.supabase.discover

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only typeId and region may be omitted; the other three must be given.
 */
@Serializable
internal data class RecentlyUpdatedRpcParams(
    @SerialName("p_days") val days: Int,
    @SerialName("p_type_id") val typeId: Int? = null,
    @SerialName("p_region") val region: String? = null,
    @SerialName("p_limit") val limit: Int,
    @SerialName("p_offset") val offset: Int,
)
