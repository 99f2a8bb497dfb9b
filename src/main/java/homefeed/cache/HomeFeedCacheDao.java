package homefeed.cache;

import com.obnetor.xfdm.core.database.home.HomeFeedCacheEntity;

import kotlin.coroutines.Continuation;

/** Data access contract for Home Feed snapshot cache entries. */
public interface HomeFeedCacheDao {
    /**
     * Upserts one home-feed snapshot payload for the target cache key.
     *
     * @param entity home feed cache row
     * @param continuation Kotlin coroutine continuation
     */
    Object insert(
            HomeFeedCacheEntity entity,
            Continuation continuation);

    /**
     * Resolves one cached home-feed snapshot by key.
     *
     * @param cacheKey target cache key
     * @param continuation Kotlin coroutine continuation
     * @return matched row or null when key does not exist
     */
    Object getByKey(
            String cacheKey,
            Continuation continuation);

    /** Calls getByKey, using "homepage_full" as the cache key when bit 0 of the mask is set. */
    static Object getByKey$default(
            HomeFeedCacheDao dao,
            String key,
            Continuation continuation,
            int i,
            Object obj) {
        // A non-null marker means a super call, which this default-argument bridge rejects.
        if (obj != null) {
            throw new UnsupportedOperationException(
                    "Super calls with default arguments not supported in this target, function: get");
        }
        // Bit 0 set means the caller omitted the key, so the default replaces whatever was passed.
        if ((i & 1) != 0) {
            key = "homepage_full";
        }
        return dao.getByKey(key, continuation);
    }
}
