/*
 * Declares a key-based cache store: membership and size queries, removal by key or by age, saving,
 * timestamp updates, and Flow-based observation. Apart from clear and the two observe methods,
 * each operation takes a Continuation, the Kotlin suspend calling form.
 */
package app.cache.store;

import kotlinx.coroutines.flow.Flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface RemoteCacheStore {
    void clear();

    Object contains(String key, Continuation<? super Boolean> continuation);

    Object count(Continuation<? super Integer> continuation);

    Object countOlderThan(long timestamp, Continuation<? super Integer> continuation);

    Object deleteByKey(String key, Continuation<? super Unit> continuation);

    Object deleteOlderThan(long timestamp, Continuation<? super Unit> continuation);

    Object exists(String key, Continuation<? super Boolean> continuation);

    Object find(String key, Continuation continuation);

    Object getAll(Continuation continuation);

    Flow observeAll();

    Flow<Unit> observeChanges();

    Object remove(String key, Continuation<? super Unit> continuation);

    Object save(String key, Continuation<? super Unit> continuation);

    Object size(Continuation<? super Long> continuation);

    /**
     * The timestamp comes before the key here, unlike the other keyed methods, where the key is
     * the first parameter.
     */
    Object updateTimestamp(long timestamp, String key, Continuation<? super Unit> continuation);
}
