/*
 * Opens a RoomChannel for a room id, and observeRooms exposes rooms as a Flow.
 */
package com.obnetor.xfdm.data.supabase.watchtogether;

import kotlinx.coroutines.flow.Flow;

public interface RoomChannelRegistry {
  RoomChannel open(String roomId);

  Flow observeRooms();
}
