/*
 * Turns each upstream session status into a membership state, emitting one value per status;
 * collecting this object collects the mapped upstream flow.
 */
package com.obnetor.xfdm.data.supabase.user

import app.session.MembershipState
import com.obnetor.xfdm.domain.model.user.MembershipStatus
import io.github.jan.supabase.gotrue.SessionStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Storage loading reports Restoring, network errors Retrying, signed-out resolves to NonMember,
 * and an authenticated session resolves through the source's membershipOf.
 */
class SupabaseUserRemoteDataSourceMembershipStateFlow(
    private val upstream: Flow<SessionStatus>,
    private val source: SupabaseUserRemoteDataSource,
) : Flow<MembershipState> by (upstream.map { status ->
    when (status) {
        is SessionStatus.LoadingFromStorage -> MembershipState.Restoring
        is SessionStatus.NetworkError -> MembershipState.Retrying
        is SessionStatus.NotAuthenticated -> MembershipState.Resolved(MembershipStatus.NonMember)
        is SessionStatus.Authenticated -> MembershipState.Resolved(source.membershipOf(status))
    }
})
