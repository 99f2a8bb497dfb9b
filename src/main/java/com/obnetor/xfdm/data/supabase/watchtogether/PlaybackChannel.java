/*
 * Exposes playback and error Flows plus suspending start and stop calls that return a result or
 * the coroutine suspension marker.
 */
package com.obnetor.xfdm.data.supabase.watchtogether;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface PlaybackChannel {
  Flow observePlayback();

  Flow observeErrors();

  Object start(Continuation continuation);

  Object stop(Continuation continuation);
}
