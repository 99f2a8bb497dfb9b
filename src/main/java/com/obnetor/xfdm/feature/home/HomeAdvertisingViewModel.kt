/*
 * Decides when the home page may make a single interstitial ad request, and publishes ad-related
 * UI state for that page. Two upstream flows, access state (privacy consent plus audience) and
 * presentation availability, are cached in private fields. Page lifecycle calls record which page
 * instance is current and whether it is visible. Every change ends in maybeRequestInterstitial,
 * which launches one request job only when all conditions hold. A generation counter lets a
 * running job see that it has been superseded before it writes UI state, and an
 * inventory-unavailable result blocks further requests for the life of this view model.
 */
package com.obnetor.xfdm.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dravovex.AdAccessState
import dravovex.AdAudience
import dravovex.AdShowResult
import dravovex.AdShowResult.InventoryUnavailable
import dravovex.AdTimeoutPolicy
import com.obnetor.xfdm.domain.model.ad.AdFailureCategory
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.domain.usecase.ad.AdStateSource
import com.obnetor.xfdm.domain.usecase.ad.AdStatusSource
import com.obnetor.xfdm.domain.usecase.ad.ObserveAdAccessUseCase
import com.obnetor.xfdm.domain.usecase.ad.RequestPageInterstitialUseCase
import com.obnetor.xfdm.domain.usecase.user.AudienceFlowUseCase
import com.obnetor.xfdm.domain.usecase.user.AwaitAdAudienceUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The internal primary constructor takes flows and suspend lambdas directly; the injected
 * constructor below only adapts use cases into these shapes.
 */
@HiltViewModel
class HomeAdvertisingViewModel internal constructor(
    accessFlow: Flow<AdAccessState>,
    presentationAvailability: Flow<Boolean>,
    private val resolveAudience: suspend () -> AdAudience = { AdAudience.initial() },
    private val requestInterstitial: suspend (
        pageInstanceId: String,
        accessState: AdAccessState,
    ) -> AdShowResult,
) : ViewModel() {

    // Fixes the placement to HomeInterstitial and forwards consent and audience from whichever
    // access state the request receives.
    @Inject
    constructor(
        observeAdAccess: ObserveAdAccessUseCase,
        observePrivacyConsent: AdStatusSource,
        observeAdAudience: AudienceFlowUseCase,
        awaitAdAudience: AwaitAdAudienceUseCase,
        observePresentationAvailability: AdStateSource,
        requestPageInterstitial: RequestPageInterstitialUseCase,
    ) : this(
        accessFlow = observeAdAccess(
            privacyPolicyAccepted = observePrivacyConsent.observeState(),
            audience = observeAdAudience.getAudience(),
        ),
        presentationAvailability = observePresentationAvailability.observeState(),
        resolveAudience = { awaitAdAudience() },
        requestInterstitial = { pageInstanceId, accessState ->
            requestPageInterstitial(
                placementCode = AdPlacementCode.HomeInterstitial,
                pageInstanceId = pageInstanceId,
                privacyPolicyAccepted = accessState.privacyPolicyAccepted,
                adAudience = accessState.adAudience,
            )
        },
    )

    // The pageInstanceId held here is the reference that every lifecycle method and every job
    // compares against when deciding whether it still owns the page.
    private val uiStateFlow = MutableStateFlow(HomeAdvertisingUiState())
    val stateFlow: StateFlow<HomeAdvertisingUiState> = uiStateFlow.asStateFlow()

    // Stays null until accessFlow first emits, and until then maybeRequestInterstitial returns
    // early.
    private var accessSnapshot: AdAccessState? = null
    private var presentationAvailable = false
    private var pageVisible = false
    // Never reset, so after one InventoryUnavailable result every later page instance starts in
    // Finished and no request is made again.
    private var noFillReceived = false
    // Set only after audience resolution succeeds and not cleared when the job ends, so only
    // onPageEntered, onPageReturned or onPageLeft re-enable a new attempt.
    private var requestInFlight = false
    // Bumped on a new page id, on leaving, and on each request start; a job captures its value and
    // treats any later mismatch as stale.
    private var generation = 0L
    private var interstitialJob: Job? = null

    init {
        viewModelScope.launch {
            accessFlow.collect { accessState ->
                accessSnapshot = accessState
                // Operational ads show only with consent and an isEveryone audience; consent with
                // a restricted or no-one audience yields false.
                uiStateFlow.update { state ->
                    state.copy(
                        operationalAdsVisible = accessState.privacyPolicyAccepted &&
                            accessState.adAudience.isEveryone,
                    )
                }
                // A new access state may unlock a request that was waiting on consent or audience.
                maybeRequestInterstitial()
            }
        }

        viewModelScope.launch {
            presentationAvailability.collect { available ->
                presentationAvailable = available
                maybeRequestInterstitial()
            }
        }
    }

    /**
     * 进入首页只建立新的会话边界，不创建或预加载广告。
     */
    fun onPageEntered(pageInstanceId: String) {
        // Surrounding whitespace is ignored, so " home-1 " and "home-1" are the same page; a blank
        // id changes nothing.
        val normalizedInstanceId = pageInstanceId.trim()
        if (normalizedInstanceId.isEmpty()) {
            return
        }

        // Re-entering with the current id is a no-op, which keeps any running job alive.
        if (uiStateFlow.value.pageInstanceId != normalizedInstanceId) {
            // The bump makes a job from the previous page skip its final Finished write.
            generation++
            interstitialJob?.cancel()
            interstitialJob = null
            pageVisible = false
            requestInFlight = false
            uiStateFlow.update {
                it.copy(
                    pageInstanceId = normalizedInstanceId,
                    interstitialState = if (noFillReceived) {
                        HomeInterstitialState.Finished
                    } else {
                        HomeInterstitialState.Waiting
                    },
                )
            }
        }

    }

    /**
     * 页面真正显示后才开始一次性的插屏请求。
     */
    fun onPageVisible(pageInstanceId: String) {
        // Visibility for any id other than the current page instance is ignored.
        if (uiStateFlow.value.pageInstanceId != pageInstanceId) {
            return
        }

        pageVisible = true
        maybeRequestInterstitial()
    }

    /**
     * 从被遮挡状态恢复时仅接管正在等待首展机会的插屏请求。
     */
    fun onPageReturned(pageInstanceId: String) {
        // Does nothing after a no-fill or while a job is active; otherwise clears requestInFlight
        // from an earlier finished attempt and resets to Waiting so a fresh request can start.
        if (uiStateFlow.value.pageInstanceId != pageInstanceId || noFillReceived) {
            return
        }
        if (interstitialJob?.isActive == true) {
            return
        }

        requestInFlight = false
        uiStateFlow.update {
            it.copy(interstitialState = HomeInterstitialState.Waiting)
        }
        maybeRequestInterstitial()
    }

    /**
     * 页面离开后释放本次引用与状态，但保留进程级 noFill 结果。
     */
    fun onPageLeft(pageInstanceId: String) {
        // Unlike onPageEntered this clears pageInstanceId, so maybeRequestInterstitial returns
        // early until the next onPageEntered.
        if (uiStateFlow.value.pageInstanceId != pageInstanceId) {
            return
        }

        generation++
        interstitialJob?.cancel()
        interstitialJob = null
        pageVisible = false
        requestInFlight = false
        uiStateFlow.update {
            it.copy(
                pageInstanceId = null,
                interstitialState = if (noFillReceived) {
                    HomeInterstitialState.Finished
                } else {
                    HomeInterstitialState.Waiting
                },
            )
        }
    }

    private fun maybeRequestInterstitial() {
        val currentPageId = uiStateFlow.value.pageInstanceId ?: return
        val accessState = accessSnapshot ?: return
        if (noFillReceived || requestInFlight || interstitialJob?.isActive == true) {
            return
        }
        // A no-one audience passes this check on purpose; it is resolved inside the job, whereas a
        // restricted audience stops here.
        if (!pageVisible
            || !presentationAvailable
            || !accessState.privacyPolicyAccepted
            || accessState.adAudience.isRestricted
        ) {
            return
        }

        // Incremented before capture so this job's value differs from every earlier job's.
        generation++
        val currentGeneration = generation
        uiStateFlow.update {
            it.copy(interstitialState = HomeInterstitialState.Requesting)
        }

        interstitialJob = viewModelScope.launch {
            // With a no-one audience the job first awaits resolveAudience; if that still returns
            // no one, the state goes back to Waiting and the job ends without setting
            // requestInFlight, so a later emission can try again.
            val latestAccessState = if (accessState.adAudience.isNoOne) {
                val audience = resolveAudience()
                if (audience.isNoOne) {
                    if (currentGeneration == generation &&
                        uiStateFlow.value.pageInstanceId == currentPageId
                    ) {
                        uiStateFlow.update {
                            it.copy(interstitialState = HomeInterstitialState.Waiting)
                        }
                    }
                    interstitialJob = null
                    return@launch
                }
                accessState.copy(adAudience = audience)
            } else {
                accessState
            }
            requestInFlight = true
            var attemptCount = 1
            try {
                var result = requestInterstitial(
                    currentPageId,
                    latestAccessState,
                )
                if (result == InventoryUnavailable) {
                    noFillReceived = true
                }

                // AdTimeoutPolicy maps the result and attempt number to a delay before retrying,
                // or to null, which ends the loop after a single request.
                var retryDelay = AdTimeoutPolicy.getTimeoutMillis(result, attemptCount)
                while (retryDelay != null) {
                    delay(retryDelay)
                    // Each retry uses the latest snapshot and stops if the page changed or was
                    // hidden, presentation became unavailable, consent was withdrawn, or the
                    // audience is no longer isEveryone, which is stricter than the first request.
                    val retryAccessState = accessSnapshot
                    if (retryAccessState == null ||
                        currentGeneration != generation ||
                        uiStateFlow.value.pageInstanceId != currentPageId ||
                        !pageVisible ||
                        !presentationAvailable ||
                        !retryAccessState.privacyPolicyAccepted ||
                        !retryAccessState.adAudience.isEveryone
                    ) {
                        break
                    }
                    attemptCount++
                    result = requestInterstitial(
                        currentPageId,
                        retryAccessState,
                    )
                    if (result == InventoryUnavailable) {
                        noFillReceived = true
                    }
                    retryDelay = AdTimeoutPolicy.getTimeoutMillis(result, attemptCount)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                // 插屏失败是非阻断结果，首页保持可用。
                AdShowResult.ShowFailed(AdFailureCategory.Unknown)
            }

            // Only the job that still owns the current generation and page marks it Finished; a
            // superseded job leaves the state the lifecycle methods already set.
            if (currentGeneration == generation &&
                uiStateFlow.value.pageInstanceId == currentPageId
            ) {
                uiStateFlow.update {
                    it.copy(interstitialState = HomeInterstitialState.Finished)
                }
            }
            interstitialJob = null
        }
    }
}
