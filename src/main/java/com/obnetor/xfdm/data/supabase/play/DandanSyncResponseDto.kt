/*
 * Sync response whose fields have defaults, so missing keys decode as false and null.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DandanSyncResponseDto(
    val ok: Boolean = false,
    @SerialName("dandan_episode_id") val dandanEpisodeId: Long? = null,
) {
    /**
     * Returns the id only when ok is true and the id is positive; for example, ok with 0 gives
     * null.
     */
    fun mappedEpisodeId(): Long? = dandanEpisodeId?.takeIf { ok && it > 0L }
}
