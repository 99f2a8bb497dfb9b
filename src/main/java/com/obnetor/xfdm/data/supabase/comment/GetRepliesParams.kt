/*
 * Carries the arguments of a paged reply listing under one parent id.
 */
package com.obnetor.xfdm.data.supabase.comment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Unlike GetCommentsParams, it has no sort field, and cursor defaults to null.
 */
@Serializable
internal data class GetRepliesParams(
    @SerialName("p_parent_id") val parentId: Long,
    @SerialName("p_limit") val limit: Int,
    @SerialName("p_cursor") val cursor: JsonElement? = null,
)
