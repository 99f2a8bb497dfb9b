package com.obnetor.xfdm.data.supabase.detail

import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteStatusDto(
    val status: Int? = null,
) {
    /**
     * A missing or null status is passed to fromCode unchanged, and gives null.
     */
    fun toDomain(): FavoriteStatus? = FavoriteStatus.fromCode(status)

    companion object
}
