/*
 * Suspend-style delete and update of one user profile's JSON payload by id, plus a Flow that
 * observes that profile.
 */
package com.obnetor.xfdm.data.local.profile;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface UserProfileDao {
    Object deleteUserProfile(String profileId, Continuation continuation);

    Flow observeUserProfile(String profileId);

    Object updateUserProfile(String profileId, String payloadJson, long syncedAt, Continuation continuation);
}
