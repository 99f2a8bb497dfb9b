package com.obnetor.xfdm.data.supabase.search

import app.anime.AnimeSearchResult

// The total count is repeated on every row; the first row carries it for the page.
fun List<SearchAnimeRowDto>.toAnimePage(): AnimeSearchResult = AnimeSearchResult(
    items = map { it.toDomain() },
    total = firstOrNull()?.totalCount ?: 0L,
)
