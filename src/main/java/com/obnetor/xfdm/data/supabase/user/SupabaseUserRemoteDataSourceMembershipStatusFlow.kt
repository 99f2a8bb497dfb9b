/*
 * Reduces each upstream membership state to its status, emitting Unknown wherever statusOrNull is
 * null, so every emission is non-null.
 */
package com.obnetor.xfdm.data.supabase.user

import app.session.MembershipState
import com.obnetor.xfdm.domain.model.user.MembershipStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SupabaseUserRemoteDataSourceMembershipStatusFlow(
    private val upstream: Flow<MembershipState>,
) : Flow<MembershipStatus> by (upstream.map { state ->
    state.statusOrNull ?: MembershipStatus.Unknown
})
