/*
 * Room connection contract with state and event Flows and suspending connect and disconnect calls
 * that take a Kotlin Continuation.
 */
package com.obnetor.xfdm.data.supabase.watchtogether;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface RoomChannel {
  Flow observeState();

  Flow observeEvents();

  Object connect(Continuation continuation);

  Object disconnect(Continuation continuation);
}
