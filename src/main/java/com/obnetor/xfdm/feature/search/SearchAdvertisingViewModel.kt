/*
 * Drives the search page's banner and its single interstitial from an ad-access flow, a
 * presentation-availability flow and page lifecycle calls. Each input is stored in private fields,
 * and every change runs through maybeLoadBanner and maybeRequestInterstitial, which act only once
 * all their conditions hold. The host calls onPageEntered, then onPageVisible with the same
 * trimmed id, and onPageLeft when the page goes away. Results are published through uiState. A
 * generation counter is bumped on each page change and each interstitial request, so late
 * coroutine results do not alter the state of a newer page.
 */
package com.obnetor.xfdm.feature.search

import dravovex.AdAccessState
import dravovex.AdAudience
import dravovex.AdShowResult
import dravovex.OperationalAdMaterial
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.model.ad.AdFailureCategory
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.domain.usecase.ad.AdStateSource
import com.obnetor.xfdm.domain.usecase.ad.AdStatusSource
import com.obnetor.xfdm.domain.usecase.ad.GetSearchAdMaterialUseCase
import com.obnetor.xfdm.domain.usecase.ad.ObserveAdAccessUseCase
import com.obnetor.xfdm.domain.usecase.ad.RequestPageInterstitialUseCase
import com.obnetor.xfdm.domain.usecase.user.AudienceFlowUseCase
import com.obnetor.xfdm.domain.usecase.user.AwaitAdAudienceUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The primary constructor takes plain flows and suspend lambdas, so this logic can run without the
 * use cases; resolveAudience defaults to returning AdAudience.everyone().
 */
@HiltViewModel
class SearchAdvertisingViewModel(
    accessFlow: Flow<AdAccessState>,
    presentationAvailability: Flow<Boolean>,
    private val loadBanner: suspend () -> OperationalAdMaterial?,
    private val resolveAudience: suspend () -> AdAudience = { AdAudience.everyone() },
    private val requestInterstitial: suspend (String, AdAccessState) -> AdShowResult,
) : ViewModel() {
    // Adapts the injected use cases to the primary constructor: the access flow combines privacy
    // consent with audience, and every interstitial request uses
    // AdPlacementCode.SearchInterstitial.
    @Inject
    constructor(
        observeAdAccess: ObserveAdAccessUseCase,
        observePrivacyConsent: AdStatusSource,
        observeAdAudience: AudienceFlowUseCase,
        awaitAdAudience: AwaitAdAudienceUseCase,
        observePresentationAvailability: AdStateSource,
        getSearchAdMaterial: GetSearchAdMaterialUseCase,
        requestPageInterstitial: RequestPageInterstitialUseCase,
    ) : this(
        accessFlow = observeAdAccess(
            privacyPolicyAccepted = observePrivacyConsent.observeState(),
            audience = observeAdAudience.getAudience(),
        ),
        presentationAvailability = observePresentationAvailability.observeState(),
        loadBanner = getSearchAdMaterial::invoke,
        resolveAudience = awaitAdAudience::invoke,
        requestInterstitial = { pageInstanceId, access ->
            requestPageInterstitial(
                placementCode = AdPlacementCode.SearchInterstitial,
                pageInstanceId = pageInstanceId,
                privacyPolicyAccepted = access.privacyPolicyAccepted,
                adAudience = access.adAudience,
            )
        },
    )

    private val mutableUiState = MutableStateFlow(SearchAdvertisingUiState())
    val uiState: StateFlow<SearchAdvertisingUiState> = mutableUiState.asStateFlow()
    // Null until the first access emission, and both maybe methods return early while it is null.
    private var accessSnapshot: AdAccessState? = null
    private var presentationAvailable = false
    private var pageVisible = false
    // Cached across page changes and access emissions, so the banner can be shown again without a
    // reload once access is allowed again.
    private var banner: OperationalAdMaterial? = null
    // Set when a load starts and cleared only on cancellation, so no new load starts after one
    // completes or fails.
    private var bannerLoadInFlight = false
    private var bannerJob: Job? = null
    // Set before the request is made, so at most one interstitial is attempted while this
    // ViewModel lives, even if that attempt fails.
    private var interstitialShown = false

    // Bumped on every page change so stale interstitial results are ignored.
    private var generation = 0L
    private var interstitialJob: Job? = null

    init {
        viewModelScope.launch {
            accessFlow.collect { access ->
                accessSnapshot = access
                // Hides the cached banner while access is not allowed and restores it once access
                // is allowed again.
                mutableUiState.update { state ->
                    state.copy(
                        banner = banner.takeIf { AdAccessPolicy.isAllowed(access) },
                    )
                }
                maybeLoadBanner()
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

    fun onPageEntered(pageInstanceId: String) {
        val trimmed = pageInstanceId.trim()
        // Entering the page that is already stored is ignored, so its jobs and the generation are
        // left alone.
        if (trimmed.isEmpty() || mutableUiState.value.pageInstanceId == trimmed) {
            return
        }
        cancelJobs()
        generation++
        pageVisible = false
        mutableUiState.update {
            it.copy(
                pageInstanceId = trimmed,
                interstitialState = if (interstitialShown) {
                    SearchInterstitialState.Finished
                } else {
                    SearchInterstitialState.Waiting
                },
            )
        }
        maybeLoadBanner()
    }

    fun onPageVisible(pageInstanceId: String) {
        // The raw argument is compared with the trimmed id that onPageEntered stored, so
        // onPageVisible(" abc ") after onPageEntered(" abc ") is ignored.
        if (mutableUiState.value.pageInstanceId != pageInstanceId) {
            return
        }
        pageVisible = true
        maybeLoadBanner()
        maybeRequestInterstitial()
    }

    fun onPageLeft(pageInstanceId: String) {
        if (mutableUiState.value.pageInstanceId != pageInstanceId) {
            return
        }
        // Any interstitial coroutine that is still running now sees a different generation and
        // leaves uiState alone.
        generation++
        cancelJobs()
        pageVisible = false
        mutableUiState.update {
            it.copy(
                pageInstanceId = null,
                interstitialState = if (interstitialShown) {
                    SearchInterstitialState.Finished
                } else {
                    SearchInterstitialState.Waiting
                },
            )
        }
    }

    private fun cancelJobs() {
        interstitialJob?.cancel()
        interstitialJob = null
        bannerJob?.cancel()
        bannerJob = null
    }

    private fun maybeLoadBanner() {
        val pageInstanceId = mutableUiState.value.pageInstanceId ?: return
        val access = accessSnapshot ?: return
        if (bannerLoadInFlight || bannerJob?.isActive == true) {
            return
        }
        if (!pageVisible || !AdAccessPolicy.isAllowed(access)) {
            return
        }
        bannerLoadInFlight = true
        bannerJob = viewModelScope.launch {
            try {
                val material = loadBanner()
                banner = material
                // The material is cached even if the page changed or access was revoked in the
                // meantime; only the uiState update is skipped, and a later allowed access
                // emission publishes it.
                if (
                    mutableUiState.value.pageInstanceId != pageInstanceId ||
                    accessSnapshot?.let(AdAccessPolicy::isAllowed) != true
                ) {
                    return@launch
                }
                mutableUiState.update { it.copy(banner = material) }
            } catch (cause: CancellationException) {
                // Allow a later retry when the load was cancelled.
                bannerLoadInFlight = false
                throw cause
            } catch (_: Exception) {
                // A failed load clears the cache but leaves bannerLoadInFlight set, so no retry
                // follows.
                banner = null
            } finally {
                bannerJob = null
            }
        }
    }

    private fun maybeRequestInterstitial() {
        val pageInstanceId = mutableUiState.value.pageInstanceId ?: return
        val access = accessSnapshot ?: return
        if (interstitialShown || interstitialJob?.isActive == true) {
            return
        }
        // Each of these conditions can change later through the collectors or onPageVisible, and
        // each change calls this method again.
        if (
            !pageVisible ||
            !presentationAvailable ||
            !access.privacyPolicyAccepted ||
            access.adAudience.isRestricted
        ) {
            return
        }

        // Pre-increment gives this request a fresh value: generation 3 becomes requestGeneration
        // 4, and if onPageLeft then bumps it to 5, the result no longer updates uiState.
        val requestGeneration = ++generation
        mutableUiState.update { it.copy(interstitialState = SearchInterstitialState.Requesting) }
        interstitialJob = viewModelScope.launch {
            // An undetermined audience is resolved before requesting.
            val requestAccess = if (access.adAudience.isNoOne) {
                val audience = resolveAudience()
                // If the audience still resolves to no one, the request is dropped without setting
                // interstitialShown, so a later trigger can try again; the state goes back to
                // Waiting only for the same generation and page.
                if (audience.isNoOne) {
                    if (
                        requestGeneration == generation &&
                        mutableUiState.value.pageInstanceId == pageInstanceId
                    ) {
                        mutableUiState.update {
                            it.copy(interstitialState = SearchInterstitialState.Waiting)
                        }
                    }
                    interstitialJob = null
                    return@launch
                }
                access.copy(adAudience = audience)
            } else {
                access
            }
            // Marked before the call, so a request that throws or fails still counts as the single
            // attempt.
            interstitialShown = true
            // Any error other than cancellation becomes ShowFailed(Unknown). The result is not
            // inspected afterwards, and the state becomes Finished whatever the outcome.
            val result = try {
                requestInterstitial(pageInstanceId, requestAccess)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                AdShowResult.ShowFailed(AdFailureCategory.Unknown)
            }
            if (
                requestGeneration == generation &&
                mutableUiState.value.pageInstanceId == pageInstanceId
            ) {
                mutableUiState.update { it.copy(interstitialState = SearchInterstitialState.Finished) }
            }
            // Clearing the job lets the isActive check pass again, but interstitialShown still
            // blocks another request.
            interstitialJob = null
        }
    }
}
