/*
 * Exposes sync state as a Flow, and its suspending calls set a long sync timestamp, request a sync
 * for an AdFreeSyncTrigger, or clear the stored sync state.
 */
package com.obnetor.xfdm.domain.repository;

import com.obnetor.xfdm.domain.model.adfree.AdFreeSyncTrigger;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface AdFreeSyncRepository {
  Object setSyncTimestamp(long timestamp, Continuation continuation);

  Object requestSync(AdFreeSyncTrigger adFreeSyncTrigger, Continuation continuation);

  Object clearSyncState(Continuation continuation);

  Flow getState();
}
