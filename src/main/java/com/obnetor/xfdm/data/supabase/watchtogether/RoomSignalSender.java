/*
 * A single suspending call that sends a RoomAction for a given room and device id.
 */
package com.obnetor.xfdm.data.supabase.watchtogether;

import app.valralia.RoomAction;
import kotlin.coroutines.Continuation;

public interface RoomSignalSender {
  Object send(RoomAction signal, String room, String deviceId, Continuation continuation);
}
