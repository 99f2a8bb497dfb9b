/*
 * Backs the signed-in profile screen by holding one ProfileState flow that the screen observes,
 * with session, play-progress and badge streams collected in init feeding into it. A session
 * update rebuilds LoggedInState and starts the page-data load. Section switches, filters and user
 * actions then patch slices of that state, such as orders, favorites, continue-watching and
 * feedback, through copy or update. Every coroutine re-reads the latest state after each
 * suspension and drops its result when the user has signed out or has moved to another filter or
 * status. Only one page-data job, one favorites job and one orders job run at a time. Actions
 * share the isActionInProgress flag so that only one runs at once.
 */
package com.obnetor.xfdm.feature.profile

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.core.security.CaptchaResult
import com.obnetor.xfdm.core.security.ActivityGuard
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.model.payment.CheckoutOrderStatus
import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryEntry
import com.obnetor.xfdm.domain.model.profile.ProfileCustomAvatarResult
import com.obnetor.xfdm.domain.model.profile.ProfileOrderFilter
import com.obnetor.xfdm.domain.model.profile.ProfileSection
import com.obnetor.xfdm.domain.repository.AvatarCropRect
import com.obnetor.xfdm.domain.usecase.badges.ObserveMyBadgesUseCase
import com.obnetor.xfdm.domain.usecase.badges.RefreshMyBadgesUseCase
import com.obnetor.xfdm.domain.usecase.payment.CancelOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.RefreshMembershipSessionUseCase
import com.obnetor.xfdm.domain.usecase.payment.RetryPaymentRecoveryUseCase
import com.obnetor.xfdm.domain.usecase.payment.SyncPaidOrderMembershipUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetFavoritesByStatusUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileBadgesUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileByIdUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileDetailsUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileHistoryUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileSummaryUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileUseCase
import com.obnetor.xfdm.domain.usecase.profile.ObserveProfileUseCase
import com.obnetor.xfdm.domain.usecase.profile.ObserveProfilesUseCase
import com.obnetor.xfdm.domain.usecase.profile.ProfileListUseCase
import com.obnetor.xfdm.domain.usecase.profile.SaveProfileUseCase
import com.obnetor.xfdm.domain.usecase.profile.SearchProfilesUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateCustomAvatarUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateExamProgressUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateFavoriteUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateProfileSettingsUseCase
import com.obnetor.xfdm.domain.usecase.user.ReloadUserUseCase
import com.obnetor.xfdm.domain.usecase.user.SignOutUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.payment.CancelOrderResult
import app.payment.MembershipSyncResult
import app.profile.DeletePlayProgressResult
import app.profile.EmailChangeResult
import app.profile.EmailVerificationResult
import app.profile.ProfileExamCaptchaToken
import app.session.UserSessionState
import app.profile.OrderDetailResult
import app.profile.ProfileOrder
import app.profile.ProfileUpdateInput
import app.profile.SetFavoriteResult
import app.profile.UpdateResult

/**
 * Receives each use case by constructor injection through Hilt and owns all of its coroutines in
 * viewModelScope, so they are cancelled when the ViewModel is cleared. It exposes one read-only
 * state flow.
 */
@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val observeProfileSessionState: ObserveProfilesUseCase,
    private val observePlayProgressRevision: ObserveProfileUseCase,
    private val loadProfilePageData: GetProfileSummaryUseCase,
    private val loadProfileContinueWatching: ProfileListUseCase,
    private val loadProfileOrders: SearchProfilesUseCase,
    private val getMyOrder: GetProfileDetailsUseCase,
    private val cancelPaymentOrder: CancelOrderUseCase,
    private val syncPaidOrderMembership: SyncPaidOrderMembershipUseCase,
    internal val notifyPaymentRecoveryEntry: RetryPaymentRecoveryUseCase,
    private val refreshMembershipSession: RefreshMembershipSessionUseCase,
    private val loadProfileFavorites: GetFavoritesByStatusUseCase,
    private val updateProfileUseCase: SaveProfileUseCase,
    private val updateCustomAvatarUseCase: UpdateCustomAvatarUseCase,
    private val geetestCaptchaClient: ActivityGuard,
    private val requestEmailVerificationUseCase: UpdateProfileSettingsUseCase,
    private val confirmEmailVerificationUseCase: GetProfileByIdUseCase,
    private val requestEmailChangeUseCase: UpdateExamProgressUseCase,
    private val confirmEmailChangeUseCase: GetProfileHistoryUseCase,
    private val setProfileFavoriteUseCase: UpdateFavoriteUseCase,
    private val deleteProfilePlayProgressUseCase: GetProfileBadgesUseCase,
    private val clearProfilePlayProgressUseCase: GetProfileUseCase,
    private val signOutUseCase: SignOutUseCase,
    private val refreshCurrentUserUseCase: ReloadUserUseCase,
    private val observeMyBadges: ObserveMyBadgesUseCase,
    private val refreshMyBadgesUseCase: RefreshMyBadgesUseCase
) : ViewModel() {
    // Starts as Loading and stays there until the session stream emits. Only this class writes it;
    // the screen sees it through the read-only state.
    private val _state = MutableStateFlow<ProfileState>(ProfileState.Loading)
    val state: StateFlow<ProfileState> = _state.asStateFlow()
    // Holds the anime ids whose play-progress delete is still running, so that a cached
    // continue-watching refresh cannot bring a removed item back while its delete is pending.
    private val deletingAnimeIds = LinkedHashSet<Long>()
    // Each of these three job fields keeps the latest launched job of its kind, so that a new load
    // can cancel or reuse the earlier one.
    private var pageDataJob: Job? = null
    private var favoritesJob: Job? = null
    private var ordersJob: Job? = null

    init {
        // Maps each session emission to a screen state. A transient Error keeps an already shown
        // logged-in screen instead of replacing it with an error.
        viewModelScope.launch {
            observeProfileSessionState.observeProfiles()
                .collect { session ->
                    when (session) {
                        is UserSessionState.Loading -> _state.update { ProfileState.Loading }
                        is UserSessionState.SignedOut -> {
                            // Stops any running page-data load on sign-out, so that it cannot
                            // finish later and write data for the user who has left.
                            pageDataJob?.cancel()
                            pageDataJob = null
                            _state.update { ProfileState.GuestState }
                        }
                        is UserSessionState.Error -> _state.update { current ->
                            if (current is ProfileState.LoggedInState) current else ProfileState.ErrorState(session.message)
                        }
                        is UserSessionState.SignedIn -> {
                            // Ready rebuilds the state and keeps page data, orders, favorites and
                            // the action feedback, so a running action and its message outlive it.
                            // Fields not passed here, such as badges, take their constructor defaults.
                            _state.update { current ->
                                val existing = current as? ProfileState.LoggedInState
                                // Only the Membership, History, Favorites and Orders sections
                                // survive a session update; any other section falls back to
                                // Account.
                                ProfileState.LoggedInState(
                                    user = session.profile,
                                    pageData = existing?.pageData,
                                    isOffline = session.isOffline,
                                    offlineNotice = session.notice,
                                    selectedSection = existing?.selectedSection
                                        ?.takeIf { it == ProfileSection.Membership || it == ProfileSection.History || it == ProfileSection.Favorites || it == ProfileSection.Orders }
                                        ?: ProfileSection.Account,
                                    orders = existing?.orders ?: ProfileOrdersUiState(),
                                    favorites = existing?.favorites ?: ProfileFavoritesUiState(),
                                    isPageDataLoading = existing?.isPageDataLoading ?: true,
                                    pageDataError = existing?.pageDataError,
                                    actionMessage = existing?.actionMessage,
                                    actionError = existing?.actionError,
                                    actionErrorPresentation = existing?.actionErrorPresentation ?: ProfileFeedbackPresentation.Toast,
                                    isActionInProgress = existing?.isActionInProgress ?: false
                                )
                            }
                            // Runs on every SignedIn emission; when a page-data job is already
                            // active, that job is reused instead of starting a new one.
                            refreshPageDataIfNeeded()
                        }
                    }
                }
        }

        viewModelScope.launch {
            // Each play-progress revision re-reads the cached continue-watching list and merges it
            // into the current page data.
            observePlayProgressRevision.observeProfile()
                .collect {
                    applyCachedContinueWatching()
                }
        }

        viewModelScope.launch {
            // Badges are kept only inside LoggedInState; an emission that arrives in any other
            // state is dropped.
            observeMyBadges()
                .collect { badges ->
                    _state.update { current ->
                        if (current !is ProfileState.LoggedInState) return@update current
                        current.copy(badges = badges)
                    }
                }
        }

    }

    // Starts a page-data load unless one is already active. It does nothing when no user is logged
    // in.
    fun refreshPageDataIfNeeded() {
        refreshPageData(forceReload = false)
    }

    // Returns the job that is loading page data, or null when the state is not LoggedInState. When
    // forceReload is false and a job is still active, that job is returned unchanged. Otherwise
    // the old job is cancelled and a new one runs. The new job refreshes badges, loads the summary
    // only if the snapshot had no page data, then loads the full profile.
    private fun refreshPageData(forceReload: Boolean): Job? {
        val current = _state.value as? ProfileState.LoggedInState ?: return null

        if (!forceReload) {
            pageDataJob
                ?.takeIf { it.isActive }
                ?.let { return it }
        }

        // Cancels the earlier job so that two loads cannot race to write page data in an arbitrary
        // order.
        pageDataJob?.cancel()
        val job = viewModelScope.launch {
            // Runs and is awaited before the loading flag is set, so the flag shows only during
            // the summary and full-profile requests.
            refreshMyBadgesUseCase()

            // Sets the loading flag on the newest logged-in state.
            _state.update { latest ->
                if (latest !is ProfileState.LoggedInState) return@update latest
                latest.copy(
                    isPageDataLoading = true,
                    pageDataError = null
                )
            }

            // Checks the snapshot taken when the call was made, not the latest state. The quick
            // summary is therefore fetched only for a first load and never when data is already
            // shown.
            if (current.pageData == null) {
                val summary = loadProfilePageData.getSummary()
                // Re-reads the state after the suspending call; when the user has signed out in
                // the meantime, the summary is discarded.
                val summarySessionState = _state.value as? ProfileState.LoggedInState
                if (summary != null && summarySessionState != null) {
                    // Keeps isPageDataLoading true, because the full profile is still pending. The
                    // order and favorite slices are re-derived from the summary through
                    // ProfileMappers.
                    _state.value = summarySessionState.copy(
                        pageData = summary,
                        orders = ProfileMappers.applyFilterState(summarySessionState.orders, summary),
                        favorites = ProfileMappers.applyPageState(summarySessionState.favorites, summary),
                        isPageDataLoading = true,
                        pageDataError = null
                    )
                }
            }

            val fullPageData = loadProfilePageData.getFullProfile()
            // Discards the full result when the state is no longer logged in, because there is
            // nothing left to attach it to.
            val fullSessionState = _state.value as? ProfileState.LoggedInState ?: return@launch
            _state.value = if (fullPageData != null) {
                // Combines the fresh data with what is already held, using the latest page data
                // or, when that is null, the snapshot's. The user object is also replaced from the
                // merged data.
                val mergedPageData = ProfileMappers.mergeSectionSlices(fullPageData, fullSessionState.pageData ?: current.pageData)
                fullSessionState.copy(
                    user = mergedPageData.user,
                    pageData = mergedPageData,
                    orders = ProfileMappers.applyFilterState(fullSessionState.orders, mergedPageData),
                    favorites = ProfileMappers.applyPageState(fullSessionState.favorites, mergedPageData),
                    isPageDataLoading = false,
                    pageDataError = null
                )
            } else {
                // A failed load keeps whatever page data is already shown and only sets a fixed
                // error message.
                fullSessionState.copy(
                    isPageDataLoading = false,
                    pageDataError = "个人中心数据加载失败，请稍后重试"
                )
            }
        }

        pageDataJob = job
        return job
    }

    // Backs a pull-to-refresh on history. The isHistoryRefreshing flag blocks repeated calls, and
    // the page-data reload is always forced.
    fun refreshHistory() {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        if (current.isHistoryRefreshing) return
        _state.value = current.copy(isHistoryRefreshing = true)
        val refreshJob = refreshPageData(forceReload = true)
        viewModelScope.launch {
            try {
                // Waits for the forced reload to finish. The finally block clears the flag even if
                // this coroutine is cancelled, so the spinner cannot stay on.
                refreshJob?.join()
            } finally {
                val latest = _state.value as? ProfileState.LoggedInState ?: return@launch
                _state.value = latest.copy(isHistoryRefreshing = false)
            }
        }
    }

    // Fires a badge refresh and returns at once; the new badges arrive through the badge collector
    // in init.
    fun refreshMyBadges() {
        viewModelScope.launch {
            refreshMyBadgesUseCase()
        }
    }

    // Choosing the status that is already selected does nothing. A new status clears the shown
    // items and the count before the load, so items from the old status never appear under the new
    // one.
    fun changeFavoriteStatus(status: FavoriteStatus?) {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        if (current.favorites.selectedStatus == status) return
        _state.value = current.copy(
            favorites = current.favorites.copy(
                selectedStatus = status,
                items = emptyList(),
                filteredTotal = 0
            )
        )
        loadFavorites(status = status, offset = 0)
    }

    // Unlike changeFavoriteStatus, always switches to the Favorites section and always reloads
    // from offset 0. It keeps the shown items while the status is unchanged, so the list does not
    // blank out during the reload.
    fun openFavorites(status: FavoriteStatus?) {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        val statusChanged = current.favorites.selectedStatus != status
        _state.value = current.copy(
            selectedSection = ProfileSection.Favorites,
            favorites = if (statusChanged) {
                current.favorites.copy(
                    selectedStatus = status,
                    items = emptyList(),
                    filteredTotal = 0
                )
            } else {
                current.favorites
            }
        )
        loadFavorites(status = status, offset = 0)
    }

    // Ignores the filter that is already selected. Otherwise it resets the order list for the new
    // filter and loads it.
    fun changeOrderFilter(filter: ProfileOrderFilter) {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        if (current.orders.selectedFilter == filter) return
        _state.value = current.copy(
            orders = current.orders.copy(
                selectedFilter = filter,
                items = emptyList(),
                total = 0,
                // a load still running is the old filter's: loadOrders must not take it for this one's
                isLoading = false,
                error = null
            )
        )
        loadOrders(filter)
    }

    // Re-reads the cached continue-watching list and writes it into the page data. It does nothing
    // without page data, or when the read throws or returns null.
    private fun applyCachedContinueWatching() {
        viewModelScope.launch {
            val current = _state.value as? ProfileState.LoggedInState ?: return@launch
            val pageData = current.pageData ?: return@launch
            val cached = runCatching { loadProfileContinueWatching.getFavorites() }.getOrNull() ?: return@launch
            // Copies the set so the filter works on a stable snapshot of the ids being deleted.
            val deletingIds = deletingAnimeIds.toSet()
            val visibleCached = cached.filterNot { deletingIds.contains(it.animeId) }
            // Skips the write when nothing changed, so collectors of the state do not get a
            // needless emission.
            if (visibleCached == pageData.continueWatching) return@launch

            // Re-reads the state after the suspending cache read, so the write is based on the
            // newest page data.
            val latest = _state.value as? ProfileState.LoggedInState ?: return@launch
            val latestPageData = latest.pageData ?: return@launch
            _state.value = latest.copy(
                pageData = latestPageData.copy(continueWatching = visibleCached)
            )
        }
    }

    // Also resets the error presentation to Toast, so the next error shows as a toast unless its
    // action asks for a dialog.
    fun dismissFeedback() {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        _state.value = current.copy(
            actionMessage = null,
            actionError = null,
            actionErrorPresentation = ProfileFeedbackPresentation.Toast
        )
    }

    // Always records the section. Favorites reloads from offset 0 with the current status. Orders
    // loads the current filter, which loadOrders skips when that filter is already loading.
    // Membership starts a page-data load if none is running, and it refreshes the membership
    // session in its own coroutine.
    fun selectSection(section: ProfileSection) {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        _state.value = current.copy(selectedSection = section)
        if (section == ProfileSection.Favorites) {
            loadFavorites(status = current.favorites.selectedStatus, offset = 0)
        }
        if (section == ProfileSection.Orders) {
            loadOrders(current.orders.selectedFilter)
        }
        if (section == ProfileSection.Membership) {
            refreshPageDataIfNeeded()
            viewModelScope.launch {
                refreshMembershipSession.refreshMembership(PaymentRecoveryEntry.MembershipPage)
            }
        }
    }

    // Starts a new load only when no page-data job is active, because it goes through the
    // non-forced path.
    fun retryPageData() {
        refreshPageDataIfNeeded()
    }

    // Shares the isActionInProgress guard with launchAction and cancelOrder. Every sync outcome,
    // including the failure cases, is shown as actionMessage, never as actionError.
    fun syncMembershipManually() {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        if (current.isActionInProgress) return
        viewModelScope.launch {
            _state.update { latest ->
                if (latest !is ProfileState.LoggedInState) return@update latest
                latest.copy(
                    actionMessage = null,
                    actionError = null,
                    isActionInProgress = true
                )
            }
            val result = refreshMembershipSession.refreshMembership(PaymentRecoveryEntry.UserRequest)
            _state.update { latest ->
                if (latest !is ProfileState.LoggedInState) return@update latest
                latest.copy(
                    actionMessage = membershipSyncMessage(result),
                    actionError = null,
                    isActionInProgress = false
                )
            }
        }
    }

    // Maps a manual sync outcome to a message. The Synced case has a separate text when the
    // membership is permanent.
    private fun membershipSyncMessage(result: MembershipSyncResult): String {
        return when (result) {
            is MembershipSyncResult.Synced -> if (result.membership.vipIsPermanent) {
                "会员状态已同步：当前已是永久会员"
            } else {
                "会员状态已同步"
            }
            is MembershipSyncResult.RetryableFailure -> "会员状态暂未同步，请稍后重试"
            MembershipSyncResult.SessionUnavailable -> "登录状态不可用，请重新登录后再试"
        }
    }

    // Used after a paid order. It differs from membershipSyncMessage only in its Synced text.
    private fun paymentSyncMessage(result: MembershipSyncResult): String {
        return when (result) {
            is MembershipSyncResult.Synced -> "支付已到账，会员已开通"
            is MembershipSyncResult.RetryableFailure -> "会员状态暂未同步，请稍后重试"
            MembershipSyncResult.SessionUnavailable -> "登录状态不可用，请重新登录后再试"
        }
    }

    // Loads one page of orders for the filter and stores it both in the orders slice and in
    // pageData.orders.
    private fun loadOrders(filter: ProfileOrderFilter) {
        val current = _state.value as? ProfileState.LoggedInState
        // Skips the call when that same filter is already loading. A running load for another
        // filter is cancelled on the next line.
        if (current == null || (current.orders.isLoading && current.orders.selectedFilter == filter)) return
        ordersJob?.cancel()

        ordersJob = viewModelScope.launch {
            _state.update { latest ->
                if (latest !is ProfileState.LoggedInState) return@update latest
                latest.copy(
                    orders = latest.orders.copy(
                        isLoading = true,
                        error = null
                    )
                )
            }
            // Any exception is turned into a null page, which then takes the failure branch below.
            val page = runCatching { loadProfileOrders.search(filter.apiStatus) }.getOrNull()
            // A null page or null counts reads as 0 paid orders. For example, counts.paid = 1
            // triggers the recovery call, and 0 does not.
            if ((page?.counts?.paid ?: 0) > 0) {
                // Launched directly in viewModelScope and not as a child of ordersJob, so
                // cancelling the orders load leaves this call running.
                viewModelScope.launch { notifyPaymentRecoveryEntry.retryRecovery(PaymentRecoveryEntry.OrdersPaid) }
            }
            _state.update { latest ->
                if (latest !is ProfileState.LoggedInState) return@update latest
                // Discards the result when the user switched filters while it was loading.
                if (latest.orders.selectedFilter != filter) return@update latest

                val orders = if (page != null) {
                    latest.orders.copy(
                        counts = page.counts,
                        items = page.items,
                        total = page.total,
                        isLoading = false,
                        error = null
                    )
                } else {
                    latest.orders.copy(
                        isLoading = false,
                        error = "订单加载失败，请稍后重试"
                    )
                }

                latest.copy(
                    pageData = if (page != null && latest.pageData != null) {
                        latest.pageData.copy(orders = page)
                    } else {
                        latest.pageData
                    },
                    orders = orders
                )
            }
        }
    }

    // Shows the captcha for the activity. Success is turned into a token. Cancelling returns null,
    // which makes the calling action end quietly. A failure throws ProfileActionException with a
    // mapped message, which launchAction shows as the error.
    private suspend fun resolveGeetestToken(activity: Activity): ProfileExamCaptchaToken? {
        return when (val verifyResult = geetestCaptchaClient.verifyActivity(activity)) {
            is CaptchaResult.CaptchaSucceeded -> ProfileExamCaptchaToken(
                verifyResult.token.lotNumber,
                verifyResult.token.captchaOutput,
                verifyResult.token.passToken,
                verifyResult.token.genTime
            )
            CaptchaResult.CaptchaCancelled -> null
            is CaptchaResult.CaptchaFailed -> throw ProfileActionException(ProfileMappers.mapCaptchaError(verifyResult.code))
        }
    }

    fun requestEmailVerificationCode(activity: Activity) {
        launchAction {
            // A cancelled captcha returns null from the block, so launchAction only clears the
            // in-progress flag and shows no message.
            val token = resolveGeetestToken(activity) ?: return@launchAction null
            // A null masked email adds an empty string after the fixed prefix. A failure result is
            // thrown so that launchAction reports its message.
            when (val result = requestEmailVerificationUseCase.updateSettings(token)) {
                is EmailVerificationResult.EmailVerificationSuccess -> if (result.alreadyVerified) {
                    "邮箱已验证"
                } else {
                    "验证码已发送至 " + (result.maskedEmail ?: "")
                }
                is EmailVerificationResult.EmailVerificationFailure -> throw ProfileActionException(result.message)
            }
        }
    }

    // Errors appear in a dialog here. Success forces a page-data reload so that the verified state
    // is shown.
    fun confirmEmailVerificationCode(code: String) {
        launchAction(
            refreshOnSuccess = true,
            errorPresentation = ProfileFeedbackPresentation.Dialog
        ) {
            when (val result = confirmEmailVerificationUseCase.getProfileById(code)) {
                is EmailChangeResult.EmailChangeSuccess -> if (result.alreadyVerified) "邮箱已验证" else "邮箱验证成功"
                is EmailChangeResult.EmailChangeFailure -> throw ProfileActionException(result.message)
            }
        }
    }

    // Needs a captcha token like the verification request. On success the message names the masked
    // address that received the code.
    fun requestEmailChangeCode(
        activity: Activity,
        newEmail: String
    ) {
        launchAction {
            val token = resolveGeetestToken(activity) ?: return@launchAction null
            when (val result = requestEmailChangeUseCase.updateExamProgress(newEmail, token)) {
                is EmailVerificationResult.EmailVerificationSuccess -> "验证码已发送至 " + (result.maskedEmail ?: "")
                is EmailVerificationResult.EmailVerificationFailure -> throw ProfileActionException(result.message)
            }
        }
    }

    // Errors appear in a dialog, and success forces a reload. A null newEmail leaves the message
    // with only its prefix.
    fun confirmEmailChangeCode(code: String) {
        launchAction(
            refreshOnSuccess = true,
            errorPresentation = ProfileFeedbackPresentation.Dialog
        ) {
            when (val result = confirmEmailChangeUseCase.getHistory(code)) {
                is EmailChangeResult.EmailChangeSuccess -> "邮箱已变更为 " + (result.newEmail ?: "")
                is EmailChangeResult.EmailChangeFailure -> throw ProfileActionException(result.message)
            }
        }
    }

    // A null status comes back as result.status null, which picks the removed message; any other
    // value picks the updated message.
    fun setAnimeFavorite(
        animeId: Long,
        status: FavoriteStatus?
    ) {
        launchAction(refreshOnSuccess = true) {
            when (val result = setProfileFavoriteUseCase.updateFavorite(animeId, status)) {
                is SetFavoriteResult.Success -> {
                    val latest = _state.value as? ProfileState.LoggedInState
                    // Reloads the favorites list from offset 0 with the status the screen shows
                    // now, not the status just set on this anime.
                    loadFavorites(status = latest?.favorites?.selectedStatus, offset = 0)
                    if (result.status == null) "已取消收藏" else "收藏已更新"
                }
                is SetFavoriteResult.Failure -> throw ProfileActionException(result.message)
            }
        }
    }

    fun updateProfile(input: ProfileUpdateInput) {
        launchAction(
            refreshOnSuccess = true,
            errorPresentation = ProfileFeedbackPresentation.Dialog
        ) {
            // Picks the message from the change count. For example, changes = 2 gives the updated
            // text, and changes = 0 gives the unchanged text, with no error.
            when (val result = updateProfileUseCase.saveProfile(input)) {
                is UpdateResult.UpdateSuccess -> "资料已更新".takeIf { result.changes > 0 } ?: "资料未变更"
                is UpdateResult.UpdateFailure -> throw ProfileActionException(result.message)
            }
        }
    }

    // Passes the source URI and crop rectangle to the use case. Failures show in a dialog, and
    // success forces a page-data reload.
    fun updateCustomAvatar(sourceUri: String, crop: AvatarCropRect) {
        launchAction(
            refreshOnSuccess = true,
            errorPresentation = ProfileFeedbackPresentation.Dialog
        ) {
            when (val result = updateCustomAvatarUseCase.updateCustomAvatar(sourceUri, crop)) {
                is ProfileCustomAvatarResult.Success -> "头像已更新"
                is ProfileCustomAvatarResult.Failure -> throw ProfileActionException(result.message)
            }
        }
    }

    // On success empties continue-watching locally instead of reloading the page data, because
    // refreshOnSuccess is not set.
    fun clearPlayProgress() {
        launchAction {
            when (val result = clearProfilePlayProgressUseCase.getProfile()) {
                is DeletePlayProgressResult.Success -> {
                    _state.update { latest ->
                        if (latest !is ProfileState.LoggedInState) return@update latest
                        val latestPageData = latest.pageData ?: return@update latest
                        latest.copy(
                            pageData = latestPageData.copy(continueWatching = emptyList())
                        )
                    }
                    "观看历史已清空"
                }
                is DeletePlayProgressResult.Failure -> throw ProfileActionException(result.message)
            }
        }
    }

    // Shows the list's order at once with a loading flag, then fetches the details.
    fun openOrderDetail(order: ProfileOrder) {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        _state.value = current.copy(
            orders = current.orders.copy(
                detailOrder = order,
                isDetailLoading = true
            )
        )
        viewModelScope.launch {
            // Any exception or non-Success result leaves the order from the list in place.
            val detailResult = runCatching { getMyOrder.getProfileDetails(order.id) }.getOrNull()
            _state.update { latest ->
                if (latest !is ProfileState.LoggedInState) return@update latest
                // Discards the response when the detail was closed or another order was opened in
                // the meantime.
                if (latest.orders.detailOrder?.id != order.id) return@update latest
                val detailOrder = (detailResult as? OrderDetailResult.Success)?.order
                latest.copy(
                    orders = latest.orders.copy(
                        detailOrder = detailOrder ?: latest.orders.detailOrder,
                        isDetailLoading = false
                    )
                )
            }
        }
    }

    fun closeOrderDetail() {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        _state.value = current.copy(
            orders = current.orders.copy(
                detailOrder = null,
                isDetailLoading = false
            )
        )
    }

    // When the reload returns a user, builds a fresh LoggedInState marked offline with a fixed
    // notice and then loads page data. A null user leaves the state unchanged.
    fun retrySession() {
        viewModelScope.launch {
            val user = refreshCurrentUserUseCase.reloadUser()
            if (user != null) {
                _state.value = ProfileState.LoggedInState(
                    user = user,
                    isOffline = true,
                    offlineNotice = "网络暂时不可用，已显示缓存内容",
                    isPageDataLoading = true
                )
                refreshPageDataIfNeeded()
            }
        }
    }

    // Pages from the number of items already shown. For example, 24 items loaded gives offset 24.
    // It does nothing while any favorites load is running or when hasMore is false.
    fun loadMoreFavorites() {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        val favorites = current.favorites
        if (
            favorites.hasMore &&
            !favorites.isLoading &&
            !favorites.isLoadingMore &&
            !favorites.isRefreshing
        ) {
            loadFavorites(
                status = favorites.selectedStatus,
                offset = favorites.items.size
            )
        }
    }

    // Refuses while any favorites load runs. The refresh keeps the current items visible and shows
    // its own spinner.
    fun refreshFavorites() {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        val favorites = current.favorites
        if (favorites.isLoading || favorites.isLoadingMore || favorites.isRefreshing) return
        loadFavorites(
            status = favorites.selectedStatus,
            offset = 0,
            isRefresh = true
        )
    }

    // Starts a membership refresh in its own coroutine and, alongside it, a forced page-data
    // reload; neither waits for the other.
    fun refreshProfile() {
        viewModelScope.launch {
            refreshMembershipSession.refreshMembership(PaymentRecoveryEntry.UserRequest)
        }
        refreshPageData(forceReload = true)
    }

    // The isSigningOut flag blocks repeated taps. The state becomes GuestState only when the
    // session stream later emits SignedOut.
    fun signOut() {
        val current = _state.value
        if (current !is ProfileState.LoggedInState || current.isSigningOut) return
        viewModelScope.launch {
            _state.value = current.copy(isSigningOut = true)
            signOutUseCase()
        }
    }

    // Removes the item from the screen first and calls the server after. It does nothing when the
    // item is not shown or its delete is already running, because add returns false for an id
    // already in the set.
    fun deletePlayProgress(animeId: Long) {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        val pageData = current.pageData ?: return
        val deletedItem = pageData.continueWatching.firstOrNull { it.animeId == animeId }
        if (deletedItem == null || !deletingAnimeIds.add(animeId)) return

        viewModelScope.launch {
            // The optimistic removal also clears old feedback, so an earlier message does not show
            // during the delete.
            _state.update { latest ->
                if (latest !is ProfileState.LoggedInState) return@update latest
                val latestPageData = latest.pageData ?: return@update latest
                latest.copy(
                    pageData = latestPageData.copy(
                        continueWatching = latestPageData.continueWatching.filterNot { it.animeId == animeId }
                    ),
                    actionMessage = null,
                    actionError = null,
                    actionErrorPresentation = ProfileFeedbackPresentation.Toast
                )
            }
            try {
                when (val result = deleteProfilePlayProgressUseCase.getBadges(animeId)) {
                    is DeletePlayProgressResult.Success -> {
                        _state.update { latest ->
                            if (latest !is ProfileState.LoggedInState) return@update latest
                            latest.copy(
                                actionMessage = "观看记录已删除",
                                actionError = null,
                                actionErrorPresentation = ProfileFeedbackPresentation.Toast
                            )
                        }
                    }

                    is DeletePlayProgressResult.Failure -> {
                        _state.update { latest ->
                            if (latest !is ProfileState.LoggedInState) return@update latest
                            val latestPageData = latest.pageData ?: return@update latest
                            // Takes the index from the page data read before removal, so a failed
                            // delete hands the item back with its original position.
                            val index = pageData.continueWatching.indexOfFirst { it.animeId == animeId }
                            latest.copy(
                                pageData = latestPageData.copy(
                                    continueWatching = ProfileMappers.insertItemIfAbsent(latestPageData.continueWatching, deletedItem, index)
                                ),
                                actionError = result.message,
                                actionErrorPresentation = ProfileFeedbackPresentation.Toast
                            )
                        }
                    }
                }
            } finally {
                // Always runs, on success, failure or cancellation, so the id can be deleted again
                // and is no longer hidden from cached refreshes.
                deletingAnimeIds.remove(animeId)
            }
        }
    }

    // Only one cancel may run at a time, and none while another action is in progress.
    // cancellingOrderId marks which order shows progress.
    fun cancelOrder(orderId: String) {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        if (current.orders.cancellingOrderId != null || current.isActionInProgress) return
        viewModelScope.launch {
            _state.update { latest ->
                if (latest !is ProfileState.LoggedInState) return@update latest
                latest.copy(
                    orders = latest.orders.copy(cancellingOrderId = orderId),
                    actionMessage = null,
                    actionError = null,
                    isActionInProgress = true
                )
            }
            // A Failure clears the marker and shows the message as a toast. A Success goes to
            // applyCancelResult, which handles the three possible outcomes.
            when (val result = cancelPaymentOrder.cancelOrder(orderId)) {
                is CancelOrderResult.Failure -> {
                    _state.update { latest ->
                        if (latest !is ProfileState.LoggedInState) return@update latest
                        latest.copy(
                            orders = latest.orders.copy(cancellingOrderId = null),
                            actionError = result.message,
                            actionErrorPresentation = ProfileFeedbackPresentation.Toast,
                            isActionInProgress = false
                        )
                    }
                }

                is CancelOrderResult.Success -> applyCancelResult(result)
            }
        }
    }

    // Every branch writes the returned order into the orders state and clears the cancel marker
    // and the progress flag.
    private suspend fun applyCancelResult(result: CancelOrderResult.Success) {
        val canceledOrder = ProfileMappers.toProfileOrder(result.order)
        // When the payment result could not be confirmed, the order is stored as returned and an
        // error toast is shown; there is no reload and no sync.
        if (result.hypayUnconfirmed) {
            _state.update { latest ->
                if (latest !is ProfileState.LoggedInState) return@update latest
                latest.copy(
                    orders = ProfileMappers.updateOrderInState(latest.orders, canceledOrder)
                        .copy(cancellingOrderId = null),
                    actionError = "暂时无法确认支付结果，订单仍待支付，请稍后重试",
                    actionErrorPresentation = ProfileFeedbackPresentation.Toast,
                    isActionInProgress = false
                )
            }
            return
        }
        // For any status other than Paid, a message appears only when cancelled is true; otherwise
        // actionMessage becomes null. The orders are then reloaded for the current filter.
        if (result.order.status != CheckoutOrderStatus.Paid) {
            val message = if (result.cancelled) "订单已取消" else null
            _state.update { latest ->
                if (latest !is ProfileState.LoggedInState) return@update latest
                latest.copy(
                    orders = ProfileMappers.updateOrderInState(latest.orders, canceledOrder)
                        .copy(cancellingOrderId = null),
                    actionMessage = message,
                    isActionInProgress = false
                )
            }
            val latest = _state.value as? ProfileState.LoggedInState
            if (latest != null) {
                loadOrders(latest.orders.selectedFilter)
            }
            return
        }
        // The order turned out to be paid, so the membership for its trade number and id is synced
        // instead of treating it as cancelled.
        val syncResult = syncPaidOrderMembership.syncPaidOrderMembership(canceledOrder.tradeNo, canceledOrder.id, null)
        _state.update { latest ->
            if (latest !is ProfileState.LoggedInState) return@update latest
            latest.copy(
                orders = ProfileMappers.updateOrderInState(latest.orders, canceledOrder).copy(cancellingOrderId = null),
                actionMessage = paymentSyncMessage(syncResult),
                actionError = null,
                isActionInProgress = false
            )
        }
        // Only a successful sync forces a page-data reload so the new membership appears; the
        // failure cases just show their message.
        if (syncResult is MembershipSyncResult.Synced) {
            refreshPageData(forceReload = true)
        }
    }

    // Runs a user action; a non-null result becomes the success message, ProfileActionException the error.
    private fun launchAction(
        refreshOnSuccess: Boolean = false,
        errorPresentation: ProfileFeedbackPresentation = ProfileFeedbackPresentation.Toast,
        block: suspend () -> String?
    ) {
        // Does nothing unless logged in and no other action runs. This guard is what keeps actions
        // from running at the same time.
        val current = _state.value as? ProfileState.LoggedInState ?: return
        if (current.isActionInProgress) return
        viewModelScope.launch {
            // Clears earlier feedback and sets the busy flag before the block runs. The state is
            // built from the snapshot read before launching.
            _state.value = current.copy(
                actionMessage = null,
                actionError = null,
                actionErrorPresentation = ProfileFeedbackPresentation.Toast,
                isActionInProgress = true
            )
            try {
                val message = block()
                // The block can suspend for a long time, so the latest state is read again. If the
                // user signed out, nothing is written.
                val latest = _state.value as? ProfileState.LoggedInState ?: return@launch
                // A null message, such as from a cancelled captcha, only clears the busy flag and
                // shows no feedback.
                if (message == null) {
                    _state.value = latest.copy(isActionInProgress = false)
                    return@launch
                }
                _state.value = latest.copy(
                    actionMessage = message,
                    actionError = null,
                    actionErrorPresentation = ProfileFeedbackPresentation.Toast,
                    isActionInProgress = false
                )
                // The reload is forced and starts only after the success message has been written.
                if (refreshOnSuccess) {
                    refreshPageData(forceReload = true)
                }
            } catch (e: ProfileActionException) {
                // Only ProfileActionException becomes an error here; its message is shown with the
                // presentation the caller chose, Toast or Dialog.
                val latest = _state.value as? ProfileState.LoggedInState ?: return@launch
                _state.value = latest.copy(
                    actionError = e.message,
                    actionErrorPresentation = errorPresentation,
                    isActionInProgress = false
                )
            }
        }
    }

    // Loads one favorites page. An offset above 0 appends to the list, offset 0 replaces it, and
    // isRefresh changes only which loading flag and failure path are used.
    private fun loadFavorites(
        status: FavoriteStatus?,
        offset: Int,
        isRefresh: Boolean = false
    ) {
        val current = _state.value as? ProfileState.LoggedInState ?: return
        // For example, offset 0 without refresh sets isLoading, offset 24 sets isLoadingMore, and
        // offset 0 with refresh sets isRefreshing.
        val append = offset > 0
        if (append) {
            if (current.favorites.isLoadingMore) return
        } else {
            // A new first-page load replaces the running one. An append never cancels a running
            // load.
            favoritesJob?.cancel()
        }

        favoritesJob = viewModelScope.launch {
            _state.update { latest ->
                if (latest !is ProfileState.LoggedInState) return@update latest
                // A refresh keeps the current error until its result arrives; other loads clear
                // it.
                latest.copy(
                    favorites = latest.favorites.copy(
                        isLoading = !append && !isRefresh,
                        isLoadingMore = append,
                        isRefreshing = isRefresh,
                        error = if (isRefresh) latest.favorites.error else null
                    )
                )
            }
            // Requests 24 items per page. Any exception becomes a null page.
            val page = runCatching { loadProfileFavorites.getFavoritesByStatus(status, 24, offset) }.getOrNull()

            _state.update { latest ->
                if (latest !is ProfileState.LoggedInState) return@update latest
                // Discards the page when the user switched status while it loaded.
                if (latest.favorites.selectedStatus != status) return@update latest

                if (page != null) {
                    // Appended items are de-duplicated by anime id, keeping the first copy, so
                    // items that shifted between pages show only once.
                    val items = if (append) {
                        (latest.favorites.items + page.items).distinctBy { it.animeId }
                    } else {
                        page.items
                    }
                    latest.copy(
                        favorites = latest.favorites.copy(
                            summary = page.summary,
                            items = items,
                            filteredTotal = page.filteredTotal,
                            hiddenCount = page.hidden,
                            isLoading = false,
                            isLoadingMore = false,
                            isRefreshing = false,
                            hasMore = page.hasMore,
                            error = null
                        )
                    )
                } else if (isRefresh) {
                    // A failed refresh keeps the shown items and reports through the shared action
                    // error toast, not through the favorites error.
                    latest.copy(
                        favorites = latest.favorites.copy(
                            isRefreshing = false
                        ),
                        actionError = "收藏刷新失败，请稍后重试",
                        actionErrorPresentation = ProfileFeedbackPresentation.Toast
                    )
                } else {
                    // A failed first load or append clears every loading flag and sets the
                    // favorites error, which the screen shows in place of the list.
                    latest.copy(
                        favorites = latest.favorites.copy(
                            isLoading = false,
                            isLoadingMore = false,
                            isRefreshing = false,
                            error = "收藏加载失败，请稍后重试"
                        )
                    )
                }
            }
        }
    }

    // Carries a message meant for the user. launchAction catches it and turns it into actionError.
    class ProfileActionException(message: String) : RuntimeException(message)
}
