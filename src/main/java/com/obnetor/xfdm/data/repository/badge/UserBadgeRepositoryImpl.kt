/*
 * Keeps a per-user badge snapshot in the local profile store, refreshed from the remote source and
 * served back as a flow. Fetched JSON is parsed first and written to the cache verbatim only if
 * parsing succeeds. A shared request counter lets a primary-badge change make any earlier,
 * still-running write drop its result. The signed-in user id comes from the first value of the
 * remote session stream.
 */
package com.obnetor.xfdm.data.repository.badge

import app.badge.model.BadgeSnapshotResult
import app.badge.model.MyBadgesSnapshot
import app.badge.model.PrimaryBadgeResult
import app.session.UserSessionState
import com.obnetor.xfdm.data.local.profile.UserProfileDao
import com.obnetor.xfdm.data.supabase.badge.BadgeRepository
import com.obnetor.xfdm.data.supabase.badge.UserBadgeRemoteException
import com.obnetor.xfdm.data.supabase.badge.UserBadgeResponseParser
import com.obnetor.xfdm.domain.model.badge.UserBadgeFailureReason
import com.obnetor.xfdm.domain.repository.DeviceRegistrationRepository
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

@Singleton
class UserBadgeRepositoryImpl @Inject constructor(
    private val remote: BadgeRepository,
    private val local: UserProfileDao,
    private val parser: UserBadgeResponseParser,
) : DeviceRegistrationRepository {
    // Bumped by every primary-badge change so that stale responses are not persisted.
    private val latestRequestId = AtomicLong(0L)

    /**
     * Reads the counter without bumping it. If a primary-badge change starts during the fetch, for
     * example moving the counter from 3 to 4, this call still returns Success but its write is
     * skipped because 3 no longer matches.
     */
    override suspend fun refreshMyBadges(): BadgeSnapshotResult {
        val userId = currentUserId() ?: return BadgeSnapshotResult.Failure(UserBadgeFailureReason.Unauthenticated)
        val requestId = latestRequestId.get()
        return when (val fetched = fetchMyBadges()) {
            is FetchResult.Failure -> BadgeSnapshotResult.Failure(fetched.reason)
            is FetchResult.Parsed -> {
                persistIfCurrent(userId, requestId, fetched.rawJson)
                BadgeSnapshotResult.Success(fetched.snapshot)
            }
        }
    }

    /**
     * The user id is de-duplicated, so the local subscription restarts only when the user changes.
     * flatMapLatest cancels the previous user's subscription. A signed-out state emits a single
     * null, and a cached payload that fails to parse also comes out as null.
     */
    override fun observeMyBadges(): Flow<MyBadgesSnapshot?> {
        return remote.observeBadges()
            .map { state ->
                (state as? UserSessionState.SignedIn)?.profile?.id?.toString()
            }
            .distinctUntilChanged()
            .flatMapLatest { userId ->
                if (userId == null) {
                    flowOf(null)
                } else {
                    local.observe(userId).map { cached ->
                        cached?.payloadJson?.let { parseSnapshot(it) }
                    }
                }
            }
    }

    /**
     * Bumps the counter before the network call, so any refresh already in flight can no longer
     * write. Remote exceptions keep their reason and any other Throwable becomes Network.
     * CancellationException is rethrown so that coroutine cancellation still propagates.
     */
    override suspend fun setPrimaryBadge(uuid: UUID?): PrimaryBadgeResult {
        val userId = currentUserId() ?: return PrimaryBadgeResult.Failure(UserBadgeFailureReason.Unauthenticated)
        val requestId = latestRequestId.incrementAndGet()
        val primary = try {
            parser.parseSetPrimaryBadge(remote.setPrimaryBadgeRaw(uuid))
        } catch (error: CancellationException) {
            throw error
        } catch (error: UserBadgeRemoteException) {
            PrimaryBadgeResult.Failure(error.reason)
        } catch (_: Throwable) {
            PrimaryBadgeResult.Failure(UserBadgeFailureReason.Network)
        }

        when (primary) {
            is PrimaryBadgeResult.Failure -> {
                // Only these two reasons trigger a re-fetch, so the cache can pick up the server's
                // current badge state. Other failures leave the cache untouched, and a failed
                // re-fetch is ignored.
                if (
                    primary.reason == UserBadgeFailureReason.BadgeUnavailable ||
                    primary.reason == UserBadgeFailureReason.BadgeNotEligible
                ) {
                    when (val fetched = fetchMyBadges()) {
                        is FetchResult.Parsed -> {
                            persistIfCurrent(userId, requestId, fetched.rawJson)
                        }
                        is FetchResult.Failure -> Unit
                    }
                }
            }
            is PrimaryBadgeResult.Success -> {
                // After a successful change, the server's full list is preferred over patching the
                // cached copy locally.
                when (val fetched = fetchMyBadges()) {
                    is FetchResult.Parsed -> {
                        persistIfCurrent(userId, requestId, fetched.rawJson)
                    }
                    is FetchResult.Failure -> {
                        // Refresh failed: apply the new primary badge to the cached snapshot instead.
                        currentSnapshot(userId)
                            ?.selectBadge(primary.primaryBadge, uuid)
                            ?.let { optimisticSnapshot ->
                                persistIfCurrent(
                                    userId,
                                    requestId,
                                    parser.encodeSnapshot(optimisticSnapshot),
                                )
                            }
                    }
                }
            }
        }

        // The remote outcome is returned whether or not any cache write happened.
        return primary
    }

    private suspend fun currentSnapshot(userId: String): MyBadgesSnapshot? {
        return local.read(userId)?.payloadJson?.let(::parseSnapshot)
    }

    /**
     * Takes one value from the session stream. Any state other than SignedIn, or a missing
     * profile, yields null, which callers report as Unauthenticated.
     */
    private suspend fun currentUserId(): String? {
        return (remote.observeBadges().first() as? UserSessionState.SignedIn)?.profile?.id?.toString()
    }

    /**
     * The parser's failure reason is discarded here; an unreadable cache entry simply counts as no
     * snapshot.
     */
    private fun parseSnapshot(rawJson: String): MyBadgesSnapshot? {
        return when (val result = parser.parseMyBadges(rawJson)) {
            is BadgeSnapshotResult.Success -> result.snapshot
            is BadgeSnapshotResult.Failure -> null
        }
    }

    /**
     * Cancellation and error handling match setPrimaryBadge. A parse failure is reported with the
     * parser's reason rather than as Network.
     */
    private suspend fun fetchMyBadges(): FetchResult {
        return try {
            val rawJson = remote.getMyBadgesRaw()
            when (val result = parser.parseMyBadges(rawJson)) {
                is BadgeSnapshotResult.Success -> FetchResult.Parsed(
                    rawJson = rawJson,
                    snapshot = result.snapshot,
                )
                is BadgeSnapshotResult.Failure -> FetchResult.Failure(result.reason)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: UserBadgeRemoteException) {
            FetchResult.Failure(error.reason)
        } catch (_: Throwable) {
            FetchResult.Failure(UserBadgeFailureReason.Network)
        }
    }

    // Writes only if no newer request started and the same user is still signed in.
    private suspend fun persistIfCurrent(userId: String, requestId: Long, rawJson: String) {
        // Both checks run just before writing. Since currentUserId suspends, a sign-out or a new
        // request between the two checks and the write is not excluded.
        if (requestId != latestRequestId.get() || currentUserId() != userId) return
        local.updateUserProfile(
            userId = userId,
            payloadJson = rawJson,
            syncedAt = System.currentTimeMillis(),
        )
    }

    /**
     * Parsed carries the raw text alongside the snapshot so that the cache stores exactly what the
     * server sent.
     */
    private sealed interface FetchResult {
        data class Parsed(
            val rawJson: String,
            val snapshot: MyBadgesSnapshot,
        ) : FetchResult

        data class Failure(
            val reason: UserBadgeFailureReason,
        ) : FetchResult
    }
}
