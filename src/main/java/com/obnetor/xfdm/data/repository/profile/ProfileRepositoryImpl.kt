/*
 * Implements the profile repository on top of a remote source for profile, email, exam, favorites,
 * orders and watch history calls, an optional local DAO cache and an optional avatar storage. Most
 * operations wrap the remote call in resultOf, which rethrows coroutine cancellation and turns any
 * other throwable into a Result, then map a failure to a fixed result, sometimes after reporting
 * it through the ProblemReporter. List loads cache first pages (offset zero) in the DAO after a
 * successful fetch and fall back to the cache when a fetch throws. loadProfilePageData fetches six
 * sections in parallel and marks each failed section instead of failing the whole page. The
 * current user's id string keys every local read and write.
 */
package com.obnetor.xfdm.data.repository.profile

import anime.detail.AnimeProgress
import anime.detail.AnimeTmdbMetadata
import anime.detail.CachedAnimeWatchProgress
import app.profile.DeletePlayProgressResult
import app.profile.ProfileContinueWatchingItem
import app.profile.ProfileFavoriteAnime
import app.observability.report
import app.observability.reportFailure
import app.profile.EmailChangeResult
import app.profile.EmailVerificationResult
import app.profile.ExamResult
import app.profile.OrderDetailResult
import app.profile.ProfileExamAnswer
import app.profile.ProfileExamCaptchaToken
import app.profile.ProfileExamStatus
import app.profile.ProfileFavoritePage
import app.profile.ProfileFavoriteSummary
import app.profile.ProfileMembership
import app.profile.ProfileOrderPage
import app.profile.ProfilePageData
import app.profile.ProfileUpdateInput
import app.profile.ProofResult
import app.profile.SetFavoriteResult
import app.profile.SubmitResult
import app.profile.UpdateResult
import app.session.UserProfile
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.local.profile.ProfileDao
import com.obnetor.xfdm.data.supabase.avatar.AvatarStorage
import com.obnetor.xfdm.data.supabase.avatar.UploadAvatarObjectResult
import com.obnetor.xfdm.data.supabase.avatar.SetCustomAvatarResult
import com.obnetor.xfdm.data.supabase.detail.DetailRepository
import com.obnetor.xfdm.data.supabase.profile.ProfileExamRemoteSource
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.model.profile.ProfileCustomAvatarResult
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.domain.model.profile.ProfileSection
import com.obnetor.xfdm.domain.repository.LibrarySearchRepository
import com.obnetor.xfdm.domain.repository.ProfileRepository
import app.session.UserSessionState
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow

/**
 * The primary constructor takes the metadata lookup and the clock as functions, and the DAO and
 * avatar storage as nullable: a null local skips every cache read and write, and a null
 * avatarRemote makes submitCustomAvatar fail before any upload.
 */
class ProfileRepositoryImpl(
    private val remote: ProfileExamRemoteSource,
    private val userRepository: LibrarySearchRepository,
    private val animeDetailLoader: suspend (Long) -> AnimeTmdbMetadata?,
    private val clock: () -> Instant,
    private val local: ProfileDao?,
    private val avatarRemote: AvatarStorage?,
    private val problemReporter: ProblemReporter,
    @Suppress("UNUSED_PARAMETER") marker: Unit,
) : ProfileRepository {

    private val authStateFlow = userRepository.observeTrending()
    /**
     * Taken once at construction from observeRecent and returned unchanged by observeProfile.
     */
    private val profileFlow = userRepository.observeRecent()

    /**
     * The injected constructor keeps only the metadata part of DetailRepository.fetchTmdbMetadata,
     * reads the clock from Instant.now, and always supplies a DAO and avatar storage.
     */
    @Inject
    constructor(
        remote: ProfileExamRemoteSource,
        userRepository: LibrarySearchRepository,
        animeDetailRemote: DetailRepository,
        local: ProfileDao,
        avatarRemote: AvatarStorage,
        problemReporter: ProblemReporter,
    ) : this(
        remote,
        userRepository,
        { animeId -> animeDetailRemote.fetchTmdbMetadata(animeId).metadata },
        { Instant.now() },
        local,
        avatarRemote,
        problemReporter,
        Unit,
    )

    override fun observeProfile(): Flow<UserSessionState> = profileFlow

    /**
     * A Failure returned by the remote passes through as is; only a thrown error is reported as
     * unexpected and replaced by the generic EmailChangeFailure.
     */
    override suspend fun confirmEmailChange(code: String): EmailChangeResult = resultOf {
        val result = remote.confirmEmailChange(code)
        // A refresh that throws after a successful change is ignored, so the caller still gets
        // the success.
        if (result is EmailChangeResult.EmailChangeSuccess) {
            resultOf { userRepository.refreshCurrentUser() }
        }
        result
    }.getOrElse { error ->
        reportUnexpectedError(error)
        unknownFailure()
    }

    /**
     * A thrown error becomes a Failure with code "unknown" and a fixed message, without a report;
     * failures returned by the remote pass through unchanged.
     */
    override suspend fun setAnimeFavorite(animeId: Long, status: FavoriteStatus?): SetFavoriteResult =
        resultOf { remote.setAnimeFavorite(animeId, status) }
            .getOrElse {
                SetFavoriteResult.Failure("unknown", "收藏更新失败，请稍后重试")
            }

    /**
     * Same mapping as setAnimeFavorite: a throw becomes Failure("unknown") and is not reported.
     */
    override suspend fun startExamAttempt(
        part: ProfileExamPart,
        captchaProofId: String,
    ): SubmitResult = resultOf { remote.startExamAttempt(part, captchaProofId) }
        .getOrElse { SubmitResult.Failure("unknown") }

    /**
     * Same flow as confirmEmailChange: the user is refreshed only after a success, and a throwing
     * refresh does not change the returned result.
     */
    override suspend fun confirmEmailVerification(code: String): EmailChangeResult = resultOf {
        val result = remote.confirmEmailVerification(code)
        if (result is EmailChangeResult.EmailChangeSuccess) {
            resultOf { userRepository.refreshCurrentUser() }
        }
        result
    }.getOrElse { error ->
        reportUnexpectedError(error)
        unknownFailure()
    }

    /**
     * Unlike the email calls, the error is reported without the UnexpectedException code, and the
     * failure carries null as its first value.
     */
    override suspend fun updateProfile(input: ProfileUpdateInput): UpdateResult = resultOf {
        remote.updateProfile(input)
    }.getOrElse { error ->
        problemReporter.reportFailure(ProblemFeature.Profile, ProblemOperation.UpdateProfile, error)
        UpdateResult.UpdateFailure(null, "unknown", "操作失败，请稍后重试")
    }

    /**
     * A thrown error is reported as unexpected and mapped to the generic EmailVerificationFailure.
     */
    override suspend fun requestEmailChange(
        newEmail: String,
        token: ProfileExamCaptchaToken,
    ): EmailVerificationResult = resultOf {
        remote.requestEmailChange(newEmail, token)
    }.getOrElse { error ->
        reportUnexpectedError(error)
        unknownFailureDetailed()
    }

    override suspend fun requestEmailVerification(token: ProfileExamCaptchaToken): EmailVerificationResult = resultOf {
        remote.requestEmailVerification(token)
    }.getOrElse { error ->
        reportUnexpectedError(error)
        unknownFailureDetailed()
    }

    /**
     * Any thrown error becomes ProofFailure("captcha_unavailable"), without a report.
     */
    override suspend fun verifyExamCaptcha(
        part: ProfileExamPart,
        token: ProfileExamCaptchaToken,
    ): ProofResult = resultOf { remote.verifyExamCaptcha(part, token) }
        .getOrElse { ProofResult.ProofFailure("captcha_unavailable") }

    /**
     * A thrown error becomes ExamResult.Failure("unknown"), without a report.
     */
    override suspend fun submitExamAttempt(
        attemptId: String,
        answers: List<ProfileExamAnswer>,
    ): ExamResult = resultOf { remote.submitExamAttempt(attemptId, answers) }
        .getOrElse { ExamResult.Failure("unknown") }

    /**
     * Local history is cleared only after the remote clear succeeds; a thrown remote error or a
     * returned Failure leaves the cache untouched. The user id comes from fetchConfig, else
     * refreshCurrentUser; when both give null the local clear is skipped but the remote result is
     * still returned.
     */
    override suspend fun clearPlayProgress(): DeletePlayProgressResult {
        val remoteResult = resultOf { remote.clearPlayProgress() }
            .getOrElse { return DeletePlayProgressResult.Failure("unknown", "清空观看历史失败，请稍后重试") }
        if (remoteResult is DeletePlayProgressResult.Failure) return remoteResult
        val userId = userRepository.fetchConfig()?.id?.toString() ?: userRepository.refreshCurrentUser()?.id?.toString()
        if (userId != null) local?.clearLocalWatchHistory(userId)
        return remoteResult
    }

    /**
     * The returned count adds the rows removed locally to the remote count: remote deletedCount 3
     * and 2 local rows give Success(5). With no DAO or no user the local part counts as 0.
     */
    override suspend fun deletePlayProgress(animeId: Long): DeletePlayProgressResult {
        val remoteResult = resultOf { remote.deletePlayProgress(animeId) }
            .getOrElse { return DeletePlayProgressResult.Failure("unknown", "删除观看记录失败，请稍后重试") }
        if (remoteResult is DeletePlayProgressResult.Failure) return remoteResult
        val userId = userRepository.fetchConfig()?.id?.toString() ?: userRepository.refreshCurrentUser()?.id?.toString()
        val localDeleted = if (userId != null) local?.removeLocalWatchHistory(userId, animeId) ?: 0 else 0
        val success = remoteResult as DeletePlayProgressResult.Success
        return DeletePlayProgressResult.Success(success.deletedCount + localDeleted)
    }

    /**
     * Any thrown error becomes null, without a report.
     */
    override suspend fun getExamStatus(): ProfileExamStatus? = resultOf {
        remote.fetchExamStatus()
    }.getOrNull()

    /**
     * Returns an empty list when no user can be found. For the first page with a DAO, the fetched
     * items are saved and the caller gets the store's read-back, not the remote list; later pages
     * return the remote list directly.
     */
    override suspend fun loadContinueWatching(limit: Int, offset: Int): List<ProfileContinueWatchingItem> {
        val user = currentUserForListLoad() ?: return emptyList()
        val userId = user.id.toString()
        return try {
            // Items without a thumbnail get one from the TMDB metadata before caching, so the
            // cache stores the filled URLs.
            val items = withTmdbBackdrops(remote.fetchContinueWatching(limit, offset))
            val dao = local
            if (offset != 0 || dao == null) return items
            dao.saveBadgeList(userId, items, System.currentTimeMillis())
            dao.readContinueWatching(userId, limit, offset)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Exception) {
            // Only the exception's class name goes into the report context, not the exception
            // itself.
            problemReporter.report(
                ProblemFeature.Profile,
                ProblemOperation.LoadProfile,
                context = ProblemContext.of(ProblemContextKey.ErrorType to throwable.javaClass.name),
            )
            // On failure the cached page with the same limit and offset is returned, or an empty
            // list with no DAO.
            local?.readContinueWatching(userId, limit, offset) ?: emptyList()
        }
    }

    /**
     * Steps run in order: upload the new object, bind it to the profile, delete the replaced
     * object, then refresh the user.
     */
    override suspend fun submitCustomAvatar(imageBytes: ByteArray): ProfileCustomAvatarResult {
        val remote = avatarRemote ?: return ProfileCustomAvatarResult.Failure(
            ProfileCustomAvatarResult.FailureCode.Unknown,
            "头像更新失败，请稍后重试",
        )
        // An upload failure is returned unchanged; nothing has been bound or deleted at that
        // point.
        val objectPath = when (val uploaded = remote.uploadAvatar(imageBytes)) {
            is UploadAvatarObjectResult.Ok -> uploaded.path
            is UploadAvatarObjectResult.Failed -> return uploaded.failure
        }
        when (val bound = remote.setCustomAvatar(objectPath)) {
            is SetCustomAvatarResult.Failed -> {
                // A network failure may still have bound the new object, so it is only removed otherwise.
                if (bound.failure.code != ProfileCustomAvatarResult.FailureCode.Network) {
                    remote.deleteAvatars(listOf(objectPath))
                }
                return bound.failure
            }
            is SetCustomAvatarResult.Ok -> {
                // The replaced object is passed to deleteAvatars only after the new one is bound.
                bound.oldObjectPath?.let { oldPath ->
                    remote.deleteAvatars(listOf(oldPath))
                }
            }
        }
        // A throwing refresh is ignored, so the avatar change still reports Success.
        resultOf { userRepository.refreshCurrentUser() }
        return ProfileCustomAvatarResult.Success
    }

    /**
     * Reads only the local cache and never the network; EMPTY comes back when there is no DAO, no
     * cached user from fetchConfig, or no rows for the anime.
     */
    override suspend fun loadCachedAnimeWatchProgress(animeId: Long): CachedAnimeWatchProgress {
        val dao = local ?: return CachedAnimeWatchProgress.EMPTY
        val user = userRepository.fetchConfig() ?: return CachedAnimeWatchProgress.EMPTY
        val rows = dao.readPlayProgressForAnime(user.id.toString(), animeId)
        if (rows.isEmpty()) return CachedAnimeWatchProgress.EMPTY
        // The first row, in the DAO's order, gives the resume point. Position and duration are
        // clamped into 0..Int.MAX_VALUE before narrowing to Int, so 3,000,000,000 ms becomes
        // 2,147,483,647 instead of wrapping to a negative value.
        val progress = rows.first().let { row ->
            AnimeProgress(
                row.episodeId,
                row.positionMs.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
                row.durationMs?.coerceIn(0L, Int.MAX_VALUE.toLong())?.toInt(),
                row.lastPlayerCode,
                row.lastPlayedAt,
            )
        }
        // An episode counts as completed once at least 85% of it was watched.
        val completedEpisodeIds = rows.mapNotNullTo(LinkedHashSet()) { row ->
            row.durationMs?.let { duration ->
                row.episodeId.takeIf { duration > 0L && row.positionMs.toDouble() / duration >= 0.85 }
            }
        }
        // For example, duration 1,200,000 ms with position 1,020,000 ms gives 0.85 and counts as
        // completed; a null or zero duration never counts. The LinkedHashSet keeps row order and
        // drops repeated episode ids.
        return CachedAnimeWatchProgress(progress, completedEpisodeIds)
    }

    /**
     * Builds a page from the cache alone: null with no DAO or no user from fetchConfig (no refresh
     * is tried). Plans, orders and avatars are empty, examStatus is null, favoritesHasMore is
     * false, and failedSections is left at its default.
     */
    override suspend fun loadCachedProfilePageData(
        historyLimit: Int,
        historyOffset: Int,
        favoritesLimit: Int,
        favoritesOffset: Int,
    ): ProfilePageData? {
        val dao = local ?: return null
        val user = userRepository.fetchConfig() ?: return null
        val userId = user.id.toString()
        // Membership is recomputed from the cached user's VIP fields against the injected clock.
        val membership = ProfileMembership.resolve(user.vipExpiresAt, clock(), user.vipIsPermanent)
        val membershipPlans = emptyList<Nothing>()
        val orders = ProfileOrderPage(emptyList())
        val continueWatching = dao.readContinueWatching(userId, historyLimit, historyOffset)
        val favoriteSummary = dao.readFavoriteSummary(userId) ?: ProfileFavoriteSummary.EMPTY
        val favoriteItems = dao.readFavorites(userId, favoritesLimit, favoritesOffset)
        return ProfilePageData(
            user = user,
            membership = membership,
            membershipPlans = membershipPlans,
            orders = orders,
            examStatus = null,
            continueWatching = continueWatching,
            favoriteSummary = favoriteSummary,
            favoriteItems = favoriteItems,
            presetAvatars = emptyList(),
            favoritesHasMore = false,
        )
    }

    /**
     * Cache-only read of one continue-watching page; empty with no DAO or no cached user.
     */
    override suspend fun loadCachedContinueWatching(
        limit: Int,
        offset: Int,
    ): List<ProfileContinueWatchingItem> {
        val dao = local ?: return emptyList()
        val user = userRepository.fetchConfig() ?: return emptyList()
        return dao.readContinueWatching(user.id.toString(), limit, offset)
    }

    /**
     * Unlike the other calls, the thrown error's own message is used when it is non-blank,
     * otherwise a fixed message.
     */
    override suspend fun getMyOrder(orderId: String): OrderDetailResult = resultOf {
        remote.fetchOrder(orderId)
    }.getOrElse { error ->
        OrderDetailResult.Failure(
            "unknown",
            error.message?.takeIf { it.isNotBlank() } ?: "订单加载失败，请稍后重试",
        )
    }

    /**
     * Returns EMPTY when no user can be found. The item offset is turned into a 1-based page
     * number, offset / limit + 1, with limit raised to at least 1 for the division: limit 20 and
     * offset 40 or 45 both give page 3.
     */
    override suspend fun loadFavorites(
        status: FavoriteStatus?,
        limit: Int,
        offset: Int,
    ): ProfileFavoritePage {
        val user = currentUserForListLoad() ?: return ProfileFavoritePage.EMPTY
        val userId = user.id.toString()
        try {
            val backendPage = remote.fetchFavorites(status, offset / limit.coerceAtLeast(1) + 1, limit)
            val dao = local
            // Only the unfiltered first page is cached, stored together with its summary.
            if (status != null || offset != 0 || dao == null) return backendPage
            dao.saveWatchHistory(userId, backendPage.summary, backendPage.items, System.currentTimeMillis())
            return backendPage
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Exception) {
            // The cache fallback applies only to the unfiltered first page with a DAO; in every
            // other case the throwable is reported and EMPTY is returned.
            val dao = local
            if (status != null || offset != 0 || dao == null) {
                problemReporter.reportFailure(ProblemFeature.Profile, ProblemOperation.LoadProfile, throwable)
                return ProfileFavoritePage.EMPTY
            }
            // The fallback path reports without the throwable, because cached data is still shown.
            problemReporter.report(ProblemFeature.Profile, ProblemOperation.LoadProfile)
            // Offset 0 is used for the cache read, which is the only offset that reaches this
            // branch.
            val cachedItems = dao.readFavorites(userId, limit, 0)
            val summary = dao.readFavoriteSummary(userId) ?: ProfileFavoriteSummary.EMPTY
            return ProfileFavoritePage(summary, cachedItems, cachedItems.size, 0, limit, 0, false)
        }
    }

    /**
     * Returns null only when no user is found; otherwise always returns a page, filling each
     * failed section from the cache or with an empty default.
     */
    override suspend fun loadProfilePageData(
        historyLimit: Int,
        historyOffset: Int,
        favoritesLimit: Int,
        favoritesOffset: Int,
        ordersLimit: Int,
        ordersOffset: Int,
    ): ProfilePageData? = coroutineScope {
        val user = userRepository.fetchConfig() ?: userRepository.refreshCurrentUser() ?: return@coroutineScope null
        val userId = user.id.toString()
        // One timestamp, taken before the fetches start, is shared by both cache writes.
        val syncTimestamp = System.currentTimeMillis()
        // Each request is wrapped in resultOf, so a throw becomes a failed Result instead of
        // cancelling the coroutineScope and the five other requests.
        val plans = async { resultOf { remote.fetchMembershipPlans() } }
        val orders = async { resultOf { remote.fetchOrders(null, ordersLimit, ordersOffset) } }
        val exam = async { resultOf { remote.fetchExamStatus() } }
        val history = async { resultOf { withTmdbBackdrops(remote.fetchContinueWatching(historyLimit, historyOffset)) } }
        val favorites = async { resultOf { remote.fetchFavorites(null, favoritesOffset / favoritesLimit.coerceAtLeast(1) + 1, favoritesLimit) } }
        val avatars = async { resultOf { remote.fetchPresetAvatars() } }

        val planResult = plans.await()
        val ordersResult = orders.await()
        val examResult = exam.await()
        val historyResult = history.await()
        val bangumiResult = favorites.await()
        val avatarResult = avatars.await()

        // As in the single-list loads, only offset-zero pages are written to the cache.
        if (historyResult.isSuccess && historyOffset == 0) {
            val dao = local
            if (dao != null) {
                dao.saveBadgeList(userId, historyResult.getOrThrow(), syncTimestamp)
            }
        }
        if (bangumiResult.isSuccess && favoritesOffset == 0) {
            val page = bangumiResult.getOrThrow()
            val dao = local
            if (dao != null) {
                dao.saveWatchHistory(userId, page.summary, page.items, syncTimestamp)
            }
        }

        // Fresh first pages were just cached, so they are read back from the local store.
        val continueWatching = if (historyResult.isSuccess && local != null && historyOffset == 0) {
            local.readContinueWatching(userId, historyLimit, historyOffset)
        } else if (historyResult.isSuccess) {
            historyResult.getOrThrow()
        } else {
            // When the history fetch failed, the cached page for the same limit and offset is
            // used.
            local?.readContinueWatching(userId, historyLimit, historyOffset) ?: emptyList()
        }
        // Summary and items each fall back to the cache separately when the favorites fetch
        // failed.
        val bangumiPage = bangumiResult.getOrNull()
        val bangumiSummary = bangumiPage?.summary
            ?: local?.readFavoriteSummary(userId)
            ?: ProfileFavoriteSummary.EMPTY
        val bangumiItems = bangumiPage?.items
            ?: local?.readFavorites(userId, favoritesLimit, favoritesOffset)
            ?: emptyList()

        // failed can hold at most the six sections added here, and it becomes the page's
        // failedSections.
        val failed = buildSet {
            if (planResult.isFailure) add(ProfileSection.Membership)
            if (ordersResult.isFailure) add(ProfileSection.Orders)
            if (examResult.isFailure) add(ProfileSection.Verification)
            if (historyResult.isFailure) add(ProfileSection.History)
            if (bangumiResult.isFailure) add(ProfileSection.Favorites)
            if (avatarResult.isFailure) add(ProfileSection.Account)
        }
        // Each failed section is reported separately, with its name as context.
        listOf(
            ProfileSection.Membership to planResult,
            ProfileSection.Orders to ordersResult,
            ProfileSection.Verification to examResult,
            ProfileSection.History to historyResult,
            ProfileSection.Favorites to bangumiResult,
            ProfileSection.Account to avatarResult,
        ).filter { (_, result) -> result.isFailure }.forEach { (section, _) ->
            problemReporter.report(
                ProblemFeature.Profile,
                ProblemOperation.LoadProfile,
                "section_failed",
                ProblemContext.of(ProblemContextKey.Section to section.name),
            )
        }
        // This holds only when every section here failed and ProfileSection has exactly these six
        // entries; firstNotNullOf then always finds an exception to report.
        if (failed.size == ProfileSection.entries.size) {
            problemReporter.reportFailure(
                ProblemFeature.Profile,
                ProblemOperation.LoadProfile,
                listOf(planResult, ordersResult, examResult, historyResult, bangumiResult, avatarResult)
                    .firstNotNullOf { it.exceptionOrNull() },
            )
        }

        // favoritesHasMore is false whenever the favorites fetch failed, even if cached items are
        // shown.
        ProfilePageData(
            user = user,
            membership = ProfileMembership.resolve(user.vipExpiresAt, clock(), user.vipIsPermanent),
            membershipPlans = planResult.getOrDefault(emptyList()),
            orders = ordersResult.getOrDefault(ProfileOrderPage(emptyList())),
            examStatus = examResult.getOrNull(),
            continueWatching = continueWatching,
            favoriteSummary = bangumiSummary,
            favoriteItems = bangumiItems,
            presetAvatars = avatarResult.getOrDefault(emptyList()),
            failedSections = failed,
            favoritesHasMore = bangumiPage != null && bangumiPage.hasMore,
        )
    }

    /**
     * Gives an empty flow with no DAO. flatMapLatest cancels the previous inner flow on each
     * session change and starts one for the signed-in profile, or for null when signed out;
     * distinctUntilChanged drops repeated equal revisions.
     */
    override fun observePlayProgressRevision(): Flow<Long> {
        val dao = local ?: return emptyFlow()
        return userRepository.observeRecent()
            .flatMapLatest { state ->
                flow { observePlayProgressRevisionTransform(dao, (state as? UserSessionState.SignedIn)?.profile) }
            }
            .distinctUntilChanged()
    }

    /**
     * A thrown error becomes an empty order page, without a report.
     */
    override suspend fun loadOrders(
        status: String?,
        limit: Int,
        offset: Int,
    ): ProfileOrderPage = resultOf { remote.fetchOrders(status, limit, offset) }
        .getOrDefault(ProfileOrderPage(emptyList()))

    /**
     * Lookups run concurrently, one async per item, and awaitAll keeps the input order; items that
     * already have a thumbnail are returned unchanged.
     */
    private suspend fun withTmdbBackdrops(items: List<ProfileContinueWatchingItem>): List<ProfileContinueWatchingItem> = coroutineScope {
        items.map { item ->
            async {
                if (item.thumbnailUrl != null) {
                    item
                } else {
                    // A failed or null metadata lookup leaves thumbnailUrl null rather than failing
                    // the list.
                    val metadata = resultOf { animeDetailLoader(item.animeId) }.getOrNull()
                    item.copy(thumbnailUrl = resolveAvatarUrl(metadata))
                }
            }
        }.awaitAll()
    }

    /**
     * CancellationException is rethrown so structured cancellation still works; every other
     * Throwable, Errors included, becomes a failed Result.
     */
    private suspend fun <T> resultOf(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
    }

    /**
     * Prefers the cached user from fetchConfig and refreshes only when it is null.
     */
    private suspend fun currentUserForListLoad(): UserProfile? {
        return userRepository.fetchConfig() ?: userRepository.refreshCurrentUser()
    }

    /**
     * Every caller is reported under UpdateProfile with the UnexpectedException code, including
     * the email change and verification calls.
     */
    private fun reportUnexpectedError(error: Throwable) {
        problemReporter.reportFailure(
            ProblemFeature.Profile,
            ProblemOperation.UpdateProfile,
            error,
            ProblemCode.UnexpectedException,
        )
    }

    private fun toTmdbImageUrl(path: String, size: String): String {
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        return "https://image.tmdb.org/t/p/$size$normalizedPath"
    }

    /**
     * A non-blank backdropCdnUrl wins; otherwise backdropPath is expanded at size w780; null
     * metadata, or neither value, gives null.
     */
    private fun resolveAvatarUrl(metadata: AnimeTmdbMetadata?): String? {
        return metadata?.backdropCdnUrl?.takeIf { it.isNotBlank() }
            ?: metadata?.backdropPath?.let { path -> toTmdbImageUrl(path, "w780") }
    }

    /**
     * Generic failure with code "unknown" and a fixed message, shared by both email confirmation
     * calls.
     */
    private fun unknownFailure(): EmailChangeResult.EmailChangeFailure {
        return EmailChangeResult.EmailChangeFailure("unknown", "操作失败，请稍后重试")
    }

    /**
     * Same code and message as unknownFailure, in the verification result type used by both email
     * request calls.
     */
    private fun unknownFailureDetailed(): EmailVerificationResult.EmailVerificationFailure {
        return EmailVerificationResult.EmailVerificationFailure("unknown", "操作失败，请稍后重试")
    }
}
