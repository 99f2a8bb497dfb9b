/*
 * Flows of channel and presence for a group id, plus a suspending subscribe call that takes a
 * RoomAction.
 */
package com.obnetor.xfdm.domain.repository;

import app.valralia.RoomAction;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface SubscriptionRepository {
  Flow observeChannel(String groupId);

  Flow observePresence(String groupId);

  Object subscribe(RoomAction action, Continuation continuation);
}
