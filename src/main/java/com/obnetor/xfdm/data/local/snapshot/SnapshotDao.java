/*
 * Caches remote snapshots by string key with a payload, creation time and version, and deletes
 * older snapshots given a threshold.
 */
package com.obnetor.xfdm.data.local.snapshot;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface SnapshotDao {
    Object deleteOlderSnapshots(long threshold, Continuation<? super Unit> continuation);

    Object getSnapshot(String key, Continuation<? super RemoteSnapshot> continuation);

    Object saveSnapshot(String key, String payloadJson, long createdAt, int version, Continuation<? super Unit> continuation);
}
