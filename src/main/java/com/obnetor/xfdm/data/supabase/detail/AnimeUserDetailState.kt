package com.obnetor.xfdm.data.supabase.detail

import anime.detail.AnimeProgress
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus

/** 用户对该番剧的收藏与进度。 */
data class AnimeUserDetailState(
    val favoriteStatus: FavoriteStatus?,
    val progress: AnimeProgress?,
    val watchedEpisodeIds: Set<Long>,
)
