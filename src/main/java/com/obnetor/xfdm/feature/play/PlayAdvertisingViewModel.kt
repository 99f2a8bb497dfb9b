/*
 * Drives the ad state of a playback screen from three injected streams (access, presentation
 * availability, playback materials) and from lifecycle and player callbacks sent by the UI. The
 * two collectors started in init keep accessSnapshot and rewardedEligible current. Each emission
 * recomputes the visibility flags through refreshAccessState and may then start the per-page entry
 * interstitial and the rewarded-ad preparation. Page callbacks gate that work: a page must be set
 * and then resumed before a request starts, and changing or leaving the page cancels pending jobs.
 * The counters pageChangeCount and rewardedGeneration act as tokens, so coroutines that resume
 * after a page or episode change drop their results; all output goes through one MutableStateFlow
 * exposed read-only.
 */
package com.obnetor.xfdm.feature.play

import adfree.AdFreeState
import dravovex.AdAccessState
import dravovex.AdEligibility
import dravovex.AdLoadState
import dravovex.AdPresentationResult
import dravovex.AdShowResult
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.model.ad.AdFailureCategory
import com.obnetor.xfdm.domain.model.ad.AdFreeLease
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.domain.usecase.ad.AdEligibilityChecker
import com.obnetor.xfdm.domain.usecase.ad.AdStateSource
import com.obnetor.xfdm.domain.usecase.ad.AdStatusSource
import com.obnetor.xfdm.domain.usecase.ad.FreeAdPreparer
import com.obnetor.xfdm.domain.usecase.ad.GetPlaybackAdMaterialsUseCase
import com.obnetor.xfdm.domain.usecase.ad.ObserveAdAccessUseCase
import com.obnetor.xfdm.domain.usecase.ad.RequestPageInterstitialUseCase
import com.obnetor.xfdm.domain.usecase.ad.WatchPlaybackRewardedAdUseCase
import com.obnetor.xfdm.domain.usecase.user.AudienceFlowUseCase
import com.obnetor.xfdm.domain.usecase.user.AwaitAdAudienceUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Mutable fields below are read and written from viewModelScope coroutines and from the UI
 * callbacks. Every decision re-reads uiStateFlow.value rather than caching it across suspension
 * points.
 */
@HiltViewModel
class PlayAdvertisingViewModel
    @Inject
    constructor(
        observeAdAccess: ObserveAdAccessUseCase,
        observePrivacyConsent: AdStatusSource,
        observeAdAudience: AudienceFlowUseCase,
        private val awaitAdAudience: AwaitAdAudienceUseCase,
        observePresentationAvailability: AdStateSource,
        private val watchRewardedAd: WatchPlaybackRewardedAdUseCase,
        private val prepareRewardedAd: FreeAdPreparer,
        private val getPlaybackAdMaterials: GetPlaybackAdMaterialsUseCase,
        private val eligibilityPolicy: AdEligibilityChecker,
        private val requestPageInterstitial: RequestPageInterstitialUseCase,
        private val clock: Clock,
    ) : ViewModel() {
        private val uiStateFlow = MutableStateFlow(PlayAdvertisingUiState())
        // Latest combined access state; null until the first emission, so until then
        // requestRewardedAd returns false and refreshAccessState marks every ad surface hidden.
        private var accessSnapshot: AdAccessState? = null
        private var leaseCountdownJob: Job? = null
        // Generation token for the entry interstitial, bumped on page change, page leave,
        // dismissal and each request start; a running request compares its captured value with
        // this to detect that it was superseded.
        private var pageChangeCount = 0L
        // Bumped on each episode or source change and on each rewarded request, so only the newest
        // request's result is written back.
        private var rewardedGeneration = 0L
        // Set just before an interstitial request and never cleared, so a given page id triggers
        // at most one request and reports Finished when revisited.
        private var lastRequestedPageId: String? = null
        private var entryInterstitialJob: Job? = null
        private var userPauseJob: Job? = null
        private var rewardedPrepareJob: Job? = null
        // Page id for which preparation has already started; blocks a second preparation for the
        // same page until cleared by a page change, a page leave or an abandoned retry.
        private var preparedPageId: String? = null
        private var rewardedEligible = false
        private var overlayShown = false
        // Starts true, so no pause ad can appear until onOverlayChanged reports the player as not
        // hidden.
        private var hidden = true
        private var isPlaying = false
        private var pageActive = false

        val uiState: StateFlow<PlayAdvertisingUiState> = uiStateFlow.asStateFlow()

        init {
            viewModelScope.launch {
                // Any failure leaves the materials null, which later makes onUserPause return
                // early because playerPauseMaterial is missing.
                val materials = runCatching { getPlaybackAdMaterials.loadPlaybackMaterials() }.getOrNull() ?: return@launch
                uiStateFlow.update { state ->
                    state.copy(
                        playerBelowMaterial = materials.playerBelow,
                        playerPauseMaterial = materials.playerPause,
                    )
                }
            }
            viewModelScope.launch {
                // Order matters: the snapshot is stored and the lease countdown restarted before
                // visibility is recomputed, and the refresh runs before the maybe functions that
                // read the refreshed entryVisible.
                observeAdAccess(observePrivacyConsent.observeState(), observeAdAudience.getAudience()).collect { access ->
                    accessSnapshot = access
                    restartLeaseCountdown(access.lease)
                    refreshAccessState()
                    // When the interstitial stops being allowed, an in-flight request is cancelled
                    // and the state set to Finished so the page is not left stuck in Requesting.
                    if (!access.isInterstitialAllowed()) {
                        dismissEntryInterstitial(resetModal = true)
                    }
                    maybeRequestEntryInterstitial()
                    maybePrepareRewarded()
                }
            }
            viewModelScope.launch {
                // Availability feeds both entryVisible and the interstitial gate, so both
                // follow-up attempts are retried on each change.
                observePresentationAvailability.observeState().collect { available ->
                    rewardedEligible = available
                    refreshAccessState()
                    maybeRequestEntryInterstitial()
                    maybePrepareRewarded()
                }
            }
        }

        fun onPageChanged(pageInstanceId: String) {
            // Ids are trimmed and blank ones ignored; re-sending the current id, for example "p1 "
            // after "p1", is a no-op and does not cancel running work.
            val pageId = pageInstanceId.trim()
            if (pageId.isEmpty()) return
            if (uiStateFlow.value.pageInstanceId == pageId) return
            pageChangeCount += 1
            entryInterstitialJob?.cancel()
            entryInterstitialJob = null
            rewardedPrepareJob?.cancel()
            rewardedPrepareJob = null
            preparedPageId = null
            // Work stays blocked until onPageResumed confirms this page is active.
            pageActive = false
            uiStateFlow.update {
                it.copy(
                    pageInstanceId = pageId,
                    entryInterstitialState =
                        if (lastRequestedPageId == pageId) {
                            PlayEntryInterstitialState.Finished
                        } else {
                            PlayEntryInterstitialState.Waiting
                        },
                    rewardedPreparationState = RewardedPreparationState.Waiting,
                )
            }
        }

        fun onPageResumed(pageInstanceId: String) {
            // Only an exact match with the stored, already-trimmed id counts, so stale callbacks
            // from a previous page are ignored.
            if (uiStateFlow.value.pageInstanceId != pageInstanceId) return
            pageActive = true
            maybeRequestEntryInterstitial()
            maybePrepareRewarded()
        }

        fun onPageLeft(pageInstanceId: String) {
            if (uiStateFlow.value.pageInstanceId != pageInstanceId) return
            pageChangeCount += 1
            entryInterstitialJob?.cancel()
            entryInterstitialJob = null
            rewardedPrepareJob?.cancel()
            rewardedPrepareJob = null
            preparedPageId = null
            pageActive = false
            uiStateFlow.update {
                it.copy(
                    pageInstanceId = null,
                    entryInterstitialState =
                        if (lastRequestedPageId == pageInstanceId) {
                            PlayEntryInterstitialState.Finished
                        } else {
                            PlayEntryInterstitialState.Waiting
                        },
                    rewardedPreparationState = RewardedPreparationState.Waiting,
                )
            }
        }

        fun onPlaybackChanged(
            episodeId: Long,
            sourceCode: String,
            isPlaying: Boolean,
        ) {
            val state = uiStateFlow.value
            // A new episode or source resets per-episode state; bumping rewardedGeneration also
            // makes an in-flight rewarded request discard its result.
            if (state.boundEpisodeId != episodeId || state.boundSourceCode != sourceCode) {
                rewardedGeneration += 1
                userPauseJob?.cancel()
                userPauseJob = null
                overlayShown = false
                hidden = true
                uiStateFlow.value =
                    state.copy(
                        boundEpisodeId = episodeId,
                        boundSourceCode = sourceCode,
                        requestInFlight = false,
                        pauseAdVisible = false,
                        message = null,
                    )
            }
            // Stored before the refresh because pause eligibility depends on it.
            this.isPlaying = isPlaying
            refreshAccessState()
        }

        fun onOverlayChanged(
            shown: Boolean,
            isHidden: Boolean,
        ) {
            overlayShown = shown
            hidden = isHidden
            // The pause ad is hidden when an overlay appears or the player is hidden; the flags
            // are also re-read by the delayed pause job.
            if ((shown || isHidden) && uiStateFlow.value.pauseAdVisible) {
                uiStateFlow.update { it.copy(pauseAdVisible = false) }
            }
        }

        fun onUserPause(pausedMillis: Long) {
            val state = uiStateFlow.value
            val episodeId = state.boundEpisodeId
            val sourceCode = state.boundSourceCode
            // Requires a pause of at least 30 s (29_999 returns, 30_000 passes), playback marked
            // playing, loaded pause material, and no pending job or visible ad, so repeated pauses
            // cannot stack jobs.
            if (!state.pauseAdEligible ||
                state.playerPauseMaterial == null ||
                episodeId == null ||
                !isPlaying ||
                pausedMillis < 30_000L ||
                userPauseJob != null ||
                uiStateFlow.value.pauseAdVisible
            ) {
                return
            }
            userPauseJob =
                viewModelScope.launch {
                    // After the short delay every condition is re-checked, because the episode,
                    // eligibility or overlay may have changed meanwhile.
                    delay(400)
                    // Cleared before the checks so a later pause can schedule again even when this
                    // one bails out.
                    userPauseJob = null
                    val pausedState = uiStateFlow.value
                    if (pausedState.boundEpisodeId != episodeId ||
                        pausedState.boundSourceCode != sourceCode ||
                        !pausedState.pauseAdEligible ||
                        pausedState.playerPauseMaterial == null ||
                        overlayShown ||
                        hidden
                    ) {
                        return@launch
                    }
                    uiStateFlow.update { it.copy(pauseAdVisible = true) }
                }
        }

        fun dismissPauseAd() {
            // Cancelling first stops a pending job from re-showing the ad after dismissal.
            userPauseJob?.cancel()
            userPauseJob = null
            uiStateFlow.update { it.copy(pauseAdVisible = false) }
        }

        fun clearMessage() {
            uiStateFlow.update { it.copy(message = null) }
        }

        // Eligibility for the entry interstitial is judged as the PlayerInterstitialBreak
        // placement against this access state.
        private fun AdAccessState.isInterstitialAllowed(): Boolean = eligibilityPolicy.check(AdPlacementCode.PlayerInterstitialBreak, this) == AdEligibility.Eligible

        private fun maybePrepareRewarded() {
            val state = uiStateFlow.value
            val pageId = state.pageInstanceId
            // Preparation waits while the interstitial is Requesting; the interstitial job calls
            // this again once it reaches Finished.
            if (pageId == null || !pageActive || !state.entryVisible ||
                state.entryInterstitialState == PlayEntryInterstitialState.Requesting
            ) {
                return
            }
            // At most one preparation per page, and never two jobs at once.
            if (preparedPageId == pageId || rewardedPrepareJob?.isActive == true) return
            preparedPageId = pageId
            uiStateFlow.update {
                it.copy(
                    rewardedPreparationState = RewardedPreparationState.Preparing,
                    message = null,
                )
            }
            rewardedPrepareJob =
                viewModelScope.launch {
                    // If the first preparation is not ready, retry once after a delay.
                    var preparation = prepareRewardedSafely()
                    // Not ready on the first try leads to one retry after 5 s. If the page changed
                    // or the entry was hidden meanwhile, the retry is abandoned; on the same page
                    // the marker is reset to Waiting so a later call can prepare again.
                    if (preparation !is AdLoadState.LoadReady) {
                        delay(5_000)
                        if (uiStateFlow.value.pageInstanceId != pageId || !uiStateFlow.value.entryVisible) {
                            if (uiStateFlow.value.pageInstanceId == pageId) {
                                preparedPageId = null
                                uiStateFlow.update { it.copy(rewardedPreparationState = RewardedPreparationState.Waiting) }
                            }
                            rewardedPrepareJob = null
                            return@launch
                        }
                        preparation = prepareRewardedSafely()
                    }
                    // Results for a page that is no longer current are dropped. Missing inventory
                    // and failure both map to Unavailable but set different messages.
                    if (uiStateFlow.value.pageInstanceId == pageId) {
                        uiStateFlow.update {
                            when (preparation) {
                                AdLoadState.LoadReady ->
                                    it.copy(rewardedPreparationState = RewardedPreparationState.Ready)

                                AdLoadState.LoadInventoryUnavailable ->
                                    it.copy(
                                        rewardedPreparationState = RewardedPreparationState.Unavailable,
                                        message = "暂时没有可观看的广告",
                                    )

                                is AdLoadState.LoadFailed ->
                                    it.copy(
                                        rewardedPreparationState = RewardedPreparationState.Unavailable,
                                        message = "广告准备失败，请稍后再试",
                                    )
                            }
                        }
                    }
                    rewardedPrepareJob = null
                }
        }

        // Returns true only when a request was launched; it needs a known access state, a visible
        // entry, a Ready preparation, no request in flight and a bound episode and source.
        fun requestRewardedAd(): Boolean {
            val state = uiStateFlow.value
            val currentAccessSnapshot = accessSnapshot ?: return false
            if (!state.entryVisible || state.rewardedPreparationState != RewardedPreparationState.Ready) return false
            if (state.requestInFlight) return false
            val generation = ++rewardedGeneration
            val episodeId = state.boundEpisodeId ?: return false
            val sourceCode = state.boundSourceCode ?: return false
            uiStateFlow.update { it.copy(requestInFlight = true, message = null) }
            viewModelScope.launch {
                // Uses the access snapshot captured at call time, not whatever arrives while the
                // ad is showing.
                val result = watchRewardedAd(currentAccessSnapshot.privacyPolicyAccepted)
                val latest = uiStateFlow.value
                // A newer request or an episode or source change makes this result stale, and it
                // is discarded without clearing requestInFlight here.
                if (generation != rewardedGeneration ||
                    latest.boundEpisodeId != episodeId ||
                    latest.boundSourceCode != sourceCode
                ) {
                    return@launch
                }
                uiStateFlow.update { current ->
                    val rewarded = result is AdPresentationResult.PresentationRewarded
                    current.copy(
                        entryVisible = if (rewarded) false else current.entryVisible,
                        requestInFlight = false,
                        rewardedPreparationState =
                            if (rewarded) {
                                RewardedPreparationState.Waiting
                            } else {
                                RewardedPreparationState.Unavailable
                            },
                        requestFinishedId = current.requestFinishedId + 1,
                        message = result.toStatusText(),
                    )
                }
            }
            return true
        }

        private fun refreshAccessState() {
            // Expired leases are removed before each placement check so eligibility uses the
            // current time.
            val now = clock.instant()
            val access = accessSnapshot?.withActiveLease(now)
            val rewardedFreeAllowed =
                access?.let {
                    eligibilityPolicy.check(AdPlacementCode.PlayerRewardedAdFree, it) == AdEligibility.Eligible
                } == true
            val belowAllowed =
                access?.let {
                    eligibilityPolicy.check(AdPlacementCode.PlayerBelow, it) == AdEligibility.Eligible
                } == true
            val pauseAllowed =
                access?.let {
                    eligibilityPolicy.check(AdPlacementCode.PlayerPause, it) == AdEligibility.Eligible
                } == true
            // A lease is shown only when the audience is everyone and the lease is active now.
            val lease = access?.takeIf { it.adAudience.isEveryone }?.lease?.takeIf { it.isActiveAt(now) }
            val noAds = access?.adAudience?.decision == AdFreeState.Guest
            // Pause surfaces need both permission and active playback; for example, pauseAllowed
            // true with isPlaying false gives pauseAdEligible false and forces pauseAdVisible off.
            uiStateFlow.update {
                it.copy(
                    entryVisible = rewardedFreeAllowed && rewardedEligible && !noAds,
                    playbackAdsVisible = belowAllowed || (pauseAllowed && isPlaying),
                    playerBelowVisible = belowAllowed,
                    pauseAdEligible = pauseAllowed && isPlaying,
                    pauseAdVisible = it.pauseAdVisible && pauseAllowed && isPlaying,
                    activeAdFreeLease = lease?.let { active -> createLeaseCountdown(active, now) },
                )
            }
            // A pending pause job is cancelled whenever the pause ad could no longer be shown.
            if (!pauseAllowed || !isPlaying) {
                userPauseJob?.cancel()
                userPauseJob = null
            }
        }

        // Any failure becomes LoadFailed(Unknown), while cancellation is rethrown so cancelling
        // the preparation job still stops it.
        private suspend fun prepareRewardedSafely(): AdLoadState =
            try {
                prepareRewardedAd.prepareFreeAd()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                AdLoadState.LoadFailed(AdFailureCategory.Unknown)
            }

        // Only one countdown runs at a time; a null lease just stops the previous one.
        private fun restartLeaseCountdown(lease: AdFreeLease?) {
            leaseCountdownJob?.cancel()
            leaseCountdownJob = null
            lease ?: return
            leaseCountdownJob =
                viewModelScope.launch {
                    // Whole minutes left, clamped to 0..1440. For example, 90.5 minutes gives
                    // 5_430_000 ms, then 5430 s, then 90 minutes, so the loop runs up to 92 times.
                    val initialRemainingMinutes =
                        Duration
                            .between(clock.instant(), lease.expiresAt)
                            .toMillis()
                            .coerceAtLeast(0)
                            .let { Duration.ofSeconds(it / 1_000).toMinutes() }
                            .coerceAtMost(1440)
                    // Refresh once a minute until the lease is no longer active.
                    repeat((initialRemainingMinutes + 2).toInt()) {
                        // The refresh runs before the expiry check, so the final pass publishes
                        // the lease as gone before the loop ends.
                        refreshAccessState()
                        if (!lease.isActiveAt(clock.instant())) {
                            return@launch
                        }
                        delay(60_000)
                    }
                }
        }

        private fun maybeRequestEntryInterstitial() {
            val state = uiStateFlow.value
            val pageId = state.pageInstanceId ?: return
            val access = accessSnapshot ?: return
            // Gates: page resumed, presentation available, interstitial allowed with only an
            // active lease, not yet requested for this page and no request running.
            if (!pageActive ||
                !rewardedEligible ||
                !access.withActiveLease(clock.instant()).isInterstitialAllowed() ||
                lastRequestedPageId == pageId ||
                entryInterstitialJob?.isActive == true
            ) {
                return
            }
            // Without accepted privacy policy or with a restricted audience, nothing is requested
            // and the state is left untouched.
            if (!access.privacyPolicyAccepted || access.adAudience.isRestricted) {
                return
            }
            // Captured token; a page change, page leave or dismissal bumps the counter and
            // invalidates this job.
            val generation = ++pageChangeCount
            uiStateFlow.update { it.copy(entryInterstitialState = PlayEntryInterstitialState.Requesting) }
            entryInterstitialJob =
                viewModelScope.launch {
                    // When the current audience is no one, the job suspends until awaitAdAudience
                    // supplies one.
                    val audience = access.adAudience.takeIf { !it.isNoOne } ?: awaitAdAudience()
                    // The wait can be long, so the page and token are re-checked before anything
                    // is recorded.
                    if (generation != pageChangeCount || uiStateFlow.value.pageInstanceId != pageId) {
                        entryInterstitialJob = null
                        return@launch
                    }
                    // Recorded before the request, so even a failed request is not retried for
                    // this page.
                    lastRequestedPageId = pageId
                    try {
                        requestPageInterstitial(
                            placementCode = AdPlacementCode.PlayerInterstitialBreak,
                            pageInstanceId = pageId,
                            privacyPolicyAccepted = access.privacyPolicyAccepted,
                            adAudience = audience,
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        AdShowResult.ShowFailed(AdFailureCategory.Unknown)
                    }
                    // Success and failure both end in Finished, which then lets the rewarded
                    // preparation start.
                    if (generation == pageChangeCount && uiStateFlow.value.pageInstanceId == pageId) {
                        uiStateFlow.update { it.copy(entryInterstitialState = PlayEntryInterstitialState.Finished) }
                        maybePrepareRewarded()
                    }
                    entryInterstitialJob = null
                }
        }

        private fun dismissEntryInterstitial(resetModal: Boolean) {
            // Only an active job is dismissed; the bumped counter makes its own later checks fail.
            val job = entryInterstitialJob?.takeIf { it.isActive } ?: return
            pageChangeCount += 1
            job.cancel()
            entryInterstitialJob = null
            if (resetModal) {
                uiStateFlow.update { state ->
                    state.copy(entryInterstitialState = PlayEntryInterstitialState.Finished)
                }
            }
        }

        // Drops an expired lease and stamps evaluatedAt with the given instant so policy checks
        // see one consistent time.
        fun AdAccessState.withActiveLease(now: Instant): AdAccessState =
            copy(
                lease = lease?.takeIf { it.isActiveAt(now) },
                evaluatedAt = now,
            )

        fun createLeaseCountdown(
            lease: AdFreeLease,
            now: Instant,
        ): PlayAdFreeLeaseStatus {
            // Rounds up to whole minutes and never shows zero: 61_000 ms gives (61_000 + 59_999) /
            // 60_000 = 2, and a past expiry is clamped to 1 ms, giving 1.
            val remainingMillis = Duration.between(now, lease.expiresAt).toMillis().coerceAtLeast(1)
            val remainingMinutes = (remainingMillis + 59_999) / 60_000
            return PlayAdFreeLeaseStatus(
                remainingMinutes = remainingMinutes,
                expiresAt = lease.expiresAt,
            )
        }
    }
