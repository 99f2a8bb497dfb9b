/*
 * Serializable arguments for posting a comment, keyed by the p_-prefixed names; parentId defaults
 * to null when omitted.
 */
package com.obnetor.xfdm.data.supabase.comment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PostCommentParams(
    @SerialName("p_anime_id")
    val animeId: Long,
    @SerialName("p_content")
    val content: String,
    @SerialName("p_parent_id")
    val parentId: Long? = null,
)
