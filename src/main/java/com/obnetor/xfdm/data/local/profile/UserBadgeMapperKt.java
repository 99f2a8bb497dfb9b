/*
 * Converts a cached badge database entity into CachedUserBadges by copying its JSON payload and
 * its sync time.
 */
package com.obnetor.xfdm.data.local.profile;

import com.obnetor.xfdm.core.database.profile.UserBadgeCacheEntity;

public abstract class UserBadgeMapperKt {
    /**
     * Delegates to mapBadge, so both entry points return the same result.
     */
    public static final CachedUserBadges toBadge(UserBadgeCacheEntity entity) {
        return mapBadge(entity);
    }

    public static final CachedUserBadges mapBadge(UserBadgeCacheEntity entity) {
        return new CachedUserBadges(entity.getPayloadJson(), entity.getSyncedAt());
    }
}
