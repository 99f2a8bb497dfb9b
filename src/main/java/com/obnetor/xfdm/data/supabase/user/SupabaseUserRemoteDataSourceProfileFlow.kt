/*
 * Emits the signed-in user's profile for each upstream session state, and null for every state
 * other than SignedIn, one value per emission.
 */
package com.obnetor.xfdm.data.supabase.user

import app.session.UserProfile
import app.session.UserSessionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SupabaseUserRemoteDataSourceProfileFlow(
    private val upstream: Flow<UserSessionState>,
) : Flow<UserProfile?> by (upstream.map { state ->
    when (state) {
        is UserSessionState.SignedIn -> state.profile
        else -> null
    }
})
