/*
 * Declares suspend-style detail lookups: a Boolean access check, plus per-anime user state, TMDB
 * metadata, public detail and a list of related comics, each result typed through its
 * Continuation.
 */
package com.obnetor.xfdm.data.supabase.detail;

import anime.detail.RelatedComic;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Suspend-style lookups; every method except canAccessSage is keyed by a long id.
 */
public interface DetailRepository {
    Object canAccessSage(Continuation<? super Boolean> continuation);

    Object fetchUserState(long animeId, Continuation<? super AnimeUserDetailState> continuation);

    Object fetchTmdbMetadata(long animeId, Continuation<? super RemoteAnimeTmdbMeta> continuation);

    Object fetchPublicDetail(long animeId, Continuation<? super RemoteAnimeDetailPublic> continuation);

    Object fetchRelatedComics(long animeId, Continuation<? super List<RelatedComic>> continuation);
}
