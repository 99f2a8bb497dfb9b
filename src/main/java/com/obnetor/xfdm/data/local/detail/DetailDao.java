package com.obnetor.xfdm.data.local.detail;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface DetailDao {
    Object getDetail(long animeId, Continuation<? super AnimeDetailCacheSnapshot> continuation);

    /**
     * Detail is stored as JSON text keyed by animeId, with its TMDB metadata JSON and a long fetch
     * stamp.
     */
    Object updateDetail(long animeId, String payloadJson, String tmdbMetadataJson, long fetchedAtEpochMillis, Continuation<? super Unit> continuation);
}
