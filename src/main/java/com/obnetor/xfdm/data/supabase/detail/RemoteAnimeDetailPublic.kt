package com.obnetor.xfdm.data.supabase.detail

import anime.detail.AnimeDetailPayload

/** 原始 JSON + 解码后的 payload。 */
data class RemoteAnimeDetailPublic(
    val rawJson: String,
    val payload: AnimeDetailPayload,
)
