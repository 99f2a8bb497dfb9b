/*
 * Suspending calls to fetch an episode's play URL and to report a list of play history items.
 */
package com.obnetor.xfdm.data.supabase.play;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface PlayRemoteSource {
    Object fetchPlayUrl(long episodeId, String episodeUid, Continuation continuation);

    Object reportPlayHistory(List items, String episodeUid, Continuation continuation);
}
