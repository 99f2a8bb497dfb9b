package com.obnetor.xfdm.data.supabase.search

import app.anime.AnimeTypeRef
import kotlinx.serialization.Serializable

@Serializable
data class AnimeTypeDto(
    val id: Long,
    val name: String,
) {
    fun toDomain() = AnimeTypeRef(id, name)
}
