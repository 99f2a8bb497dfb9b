/*
 * One suspending call that fetches an episode by numeric id and uid.
 */
package com.obnetor.xfdm.data.supabase.play;

import kotlin.coroutines.Continuation;

public interface EpisodeRemoteSource {
    Object fetchEpisode(long id, String uid, Continuation continuation);
}
