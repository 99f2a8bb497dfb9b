/*
 * Declares suspend-style access to cached remote snapshots: insert one entity, look one up by
 * cache key, and delete those fetched before a cutoff time.
 */
package app.cache.room;

import com.obnetor.xfdm.core.database.snapshot.RemoteSnapshotCacheEntity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface RemoteSnapshotCacheDao {
    Object insert(RemoteSnapshotCacheEntity entity, Continuation<? super Unit> continuation);

    Object getByKey(String cacheKey, Continuation<? super RemoteSnapshotCacheEntity> continuation);

    Object deleteFetchedBefore(long fetchedBefore, Continuation<? super Unit> continuation);
}
