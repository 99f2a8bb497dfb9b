/*
 * Opens a PlaybackChannel for a stream id and exposes open channels as a Flow.
 */
package com.obnetor.xfdm.data.supabase.watchtogether;

import kotlinx.coroutines.flow.Flow;

public interface PlaybackChannelRegistry {
  PlaybackChannel open(String streamId);

  Flow observeOpenChannels();
}
