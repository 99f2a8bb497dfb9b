/*
 * observeBadges is a plain call without a Continuation, while fetching all badges or one user's
 * badges by UUID is suspend-style.
 */
package com.obnetor.xfdm.data.supabase.badge;

import java.util.UUID;

import kotlin.coroutines.Continuation;

public interface BadgeRepository {
    kotlinx.coroutines.flow.e observeBadges();

    Object fetchBadges(Continuation continuation);

    Object fetchUserBadges(UUID uuid, Continuation continuation);
}
