package com.obnetor.xfdm.data.supabase.user

import dravovex.AdSessionState
import io.github.jan.supabase.gotrue.SessionStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Only Authenticated goes through the mapper's verifySession, and NotAuthenticated becomes SignedOut. Every
 * other status, such as storage loading or network errors, reports Restoring.
 */
class SupabaseUserRemoteDataSourceAdSessionFlow(
    private val upstream: Flow<SessionStatus>,
    private val source: SupabaseUserRemoteDataSource,
) : Flow<AdSessionState> by (upstream.map { status ->
    when (status) {
        is SessionStatus.Authenticated -> source.mapper.verifySession(status.session)
        is SessionStatus.NotAuthenticated -> AdSessionState.SignedOut
        else -> AdSessionState.Restoring
    }
})
