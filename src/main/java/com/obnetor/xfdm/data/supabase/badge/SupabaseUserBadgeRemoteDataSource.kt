/*
 * Implements BadgeRepository over Supabase Postgrest by calling two database RPC functions and
 * returning each response body as unparsed text. Badge observation reuses the current-user session
 * flow from UserRemoteSource. Both calls turn failures into UserBadgeRemoteException with a
 * UserBadgeFailureReason: cancellation and already-wrapped errors pass through, REST errors split
 * by status code, and other throwables split by ExceptionClassifier.
 */
package com.obnetor.xfdm.data.supabase.badge

import app.session.UserSessionState
import com.obnetor.xfdm.data.supabase.user.UserRemoteSource
import com.obnetor.xfdm.domain.model.badge.UserBadgeFailureReason
import app.network.ExceptionClassifier
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.rpc
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

class SupabaseUserBadgeRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest,
    private val userRemote: UserRemoteSource,
) : BadgeRepository {

    /**
     * Built once at construction, so every observeBadges call returns this same flow of session
     * states.
     */
    private val badgeChanges: Flow<UserSessionState> = userRemote.observeCurrentUser()

    override fun observeBadges(): Flow<UserSessionState> = badgeChanges

    /**
     * Returns the get_my_badges body as text; a RestException with status 403 becomes
     * Unauthenticated, while 404 or 500 become Network.
     */
    override suspend fun getMyBadgesRaw(): String =
        try {
            postgrest.rpc("get_my_badges").data
        } catch (e: CancellationException) {
            throw e
        } catch (e: UserBadgeRemoteException) {
            throw e
        } catch (e: RestException) {
            // 401..403 mean the session is missing or not accepted
            throw UserBadgeRemoteException(
                if (e.statusCode in 401..403) UserBadgeFailureReason.Unauthenticated else UserBadgeFailureReason.Network,
                e,
            )
        } catch (e: Throwable) {
            // Non-REST failures that ExceptionClassifier marks as network errors map to Network,
            // and all others map to InvalidResponse.
            throw UserBadgeRemoteException(
                if (ExceptionClassifier.isNetworkError(e)) UserBadgeFailureReason.Network else UserBadgeFailureReason.InvalidResponse,
                e,
            )
        }

    /**
     * A null userBadgeId is sent as a null badgeId; failures map exactly as in getMyBadgesRaw.
     */
    override suspend fun setPrimaryBadgeRaw(userBadgeId: UUID?): String =
        try {
            postgrest.rpc(
                "set_my_primary_badge",
                SetPrimaryBadgeParams(
                    badgeId = userBadgeId?.toString(),
                ),
            ).data
        } catch (e: CancellationException) {
            throw e
        } catch (e: UserBadgeRemoteException) {
            throw e
        } catch (e: RestException) {
            // 401..403 mean the session is missing or not accepted
            throw UserBadgeRemoteException(
                if (e.statusCode in 401..403) UserBadgeFailureReason.Unauthenticated else UserBadgeFailureReason.Network,
                e,
            )
        } catch (e: Throwable) {
            throw UserBadgeRemoteException(
                if (ExceptionClassifier.isNetworkError(e)) UserBadgeFailureReason.Network else UserBadgeFailureReason.InvalidResponse,
                e,
            )
        }

}
