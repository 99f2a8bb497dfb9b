/*
 * Drives the profile page's banner and its single interstitial request from three inputs: an
 * ad-access flow, a presentation-availability flow, and page lifecycle calls. The results are
 * published as a ProfileAdvertisingUiState. The injected constructor turns use cases into plain
 * flows and suspend lambdas for the primary constructor. Every access emission, visibility change
 * or page switch leads into maybeLoadBanner and maybeRequestInterstitial. Before launching a job,
 * these check the latest access snapshot, page visibility and the current page id. A generation
 * counter and a page-id check stop a result that arrives after the page changed or was hidden from
 * overwriting the state.
 */
package com.obnetor.xfdm.feature.profile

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
import com.obnetor.xfdm.domain.usecase.ad.GetProfileAdMaterialUseCase
import com.obnetor.xfdm.domain.usecase.ad.ObserveAdAccessUseCase
import com.obnetor.xfdm.domain.usecase.ad.RequestPageInterstitialUseCase
import com.obnetor.xfdm.domain.usecase.user.AudienceFlowUseCase
import com.obnetor.xfdm.domain.usecase.user.AwaitAdAudienceUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileAdvertisingViewModel(
    accessFlow: Flow<AdAccessState>,
    presentationAvailability: Flow<Boolean>,
    private val loadBanner: suspend () -> OperationalAdMaterial?,
    private val resolveAudience: suspend () -> AdAudience,
    private val requestInterstitial: suspend (String, AdAccessState) -> AdShowResult,
) : ViewModel() {
    /**
     * Fixes the placement to ProfileInterstitial and splits the access snapshot into its consent
     * flag and audience. The primary constructor therefore only passes a page id and an access
     * state.
     */
    @Inject constructor(
        observeAdAccess: ObserveAdAccessUseCase,
        observePrivacyConsent: AdStatusSource,
        observeAdAudience: AudienceFlowUseCase,
        awaitAdAudience: AwaitAdAudienceUseCase,
        observePresentationAvailability: AdStateSource,
        getProfileAdMaterial: GetProfileAdMaterialUseCase,
        requestPageInterstitial: RequestPageInterstitialUseCase,
    ) : this(
        accessFlow = observeAdAccess(
            privacyPolicyAccepted = observePrivacyConsent.observeState(),
            audience = observeAdAudience.getAudience(),
        ),
        presentationAvailability = observePresentationAvailability.observeState(),
        loadBanner = getProfileAdMaterial::invoke,
        resolveAudience = { awaitAdAudience() },
        requestInterstitial = { pageInstanceId, access ->
            requestPageInterstitial(
                AdPlacementCode.ProfileInterstitial,
                pageInstanceId,
                access.privacyPolicyAccepted,
                access.adAudience,
            )
        },
    )
    private val _uiState = MutableStateFlow(ProfileAdvertisingUiState())
    val uiStateFlow: StateFlow<ProfileAdvertisingUiState> = _uiState.asStateFlow()

    /**
     * Holds the latest access emission and is null until accessFlow first emits; both maybe*
     * methods return early while it is null.
     */
    private var accessSnapshot: AdAccessState? = null
    private var presentationAvailable: Boolean = false
    /**
     * Set only by onPageVisible for the current page id, and cleared by onPageHidden and
     * onPageChanged.
     */
    private var pageVisible: Boolean = false
    /**
     * Keeps the last loaded banner across access emissions, so an emission that makes ads showable
     * again puts it back into the state without a reload.
     */
    private var banner: OperationalAdMaterial? = null
    private var bannerLoading: Boolean = false
    private var bannerJob: Job? = null
    /**
     * Set just before the request is made and never reset, so requestInterstitial is called at
     * most once per ViewModel, whether that call succeeds or fails.
     */
    private var interstitialShown: Boolean = false

    // Bumped to invalidate results of interstitial requests that are still in flight.
    private var generation: Long = 0L
    private var interstitialJob: Job? = null
    /**
     * Set by setPageInstanceId and copied into materialAccountId. It is separate from
     * uiState.pageInstanceId, which onPageChanged sets, onPageHidden clears, and which gates
     * loading.
     */
    private var pageInstanceId: String? = null
    /**
     * True after a non-blank setPageInstanceId. An access emission whose audience is no one or
     * restricted clears it, and only a new setPageInstanceId sets it again.
     */
    private var bannerAllowed: Boolean = false

    init {
        viewModelScope.launch {
            accessFlow.collect { access ->
                accessSnapshot = access
                if (bannerAllowed &&
                    (access.adAudience.isNoOne || access.adAudience.isRestricted)
                ) {
                    bannerAllowed = false
                }
                // When canShow is false, any running banner load is cancelled and the banner is
                // hidden in the state, but the cached banner stays for a later eligible emission.
                val canShow = ProfileAdvertisingEligibility.canShowAdvertisingWithFlag(access, !bannerAllowed)
                if (!canShow) {
                    bannerLoading = false
                    bannerJob?.cancel()
                    bannerJob = null
                }
                _uiState.update {
                    it.copy(
                        banner = if (canShow) banner else null,
                        materialAccountId = pageInstanceId,
                    )
                }
                // Only an interstitial still in flight is cut short here; completeInterstitial
                // does nothing when no job is active.
                if (!ProfileAdvertisingEligibility.canShowAdvertising(access)) {
                    completeInterstitial()
                }
                // Runs after every emission so that a snapshot turning eligible can start loads
                // that earlier gates refused.
                maybeLoadBanner()
                maybeRequestInterstitial()
            }
        }
        // Availability changes only affect the interstitial; the banner gates don't read it.
        viewModelScope.launch {
            presentationAvailability.collect { available ->
                presentationAvailable = available
                maybeRequestInterstitial()
            }
        }
    }

    private fun maybeRequestInterstitial() {
        val id = _uiState.value.pageInstanceId ?: return
        val access = accessSnapshot ?: return
        if (interstitialShown) return
        if (interstitialJob?.isActive == true) return
        if (!pageVisible || !presentationAvailable || !ProfileAdvertisingEligibility.canShowAdvertising(access)) {
            return
        }
        // Bumping before launch lets any later bump from hiding, a page change or
        // completeInterstitial mark this result as stale. For example, a request started at 3
        // becomes stale when hiding moves the counter to 4, so its Finished update is skipped.
        generation += 1L
        val localGeneration = generation
        _uiState.update { it.copy(interstitialState = ProfileInterstitialState.Requesting) }
        interstitialJob = viewModelScope.launch {
            // An audience of no one is settled by awaiting resolveAudience. If it still resolves
            // to no one, the request is dropped without setting interstitialShown, so a later
            // trigger can try again.
            val requestAccess = if (access.adAudience.isNoOne) {
                val audience = resolveAudience()
                if (audience.isNoOne) {
                    if (localGeneration == generation && _uiState.value.pageInstanceId == id) {
                        _uiState.update { it.copy(interstitialState = ProfileInterstitialState.Waiting) }
                    }
                    interstitialJob = null
                    return@launch
                }
                access.copy(adAudience = audience)
            } else {
                access
            }
            interstitialShown = true
            // Failures other than cancellation become ShowFailed and the result is then ignored,
            // so any outcome ends in Finished for a still-current page. Cancellation is rethrown
            // so the job stops.
            try {
                requestInterstitial(id, requestAccess)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                AdShowResult.ShowFailed(AdFailureCategory.Unknown)
            }
            if (localGeneration == generation && _uiState.value.pageInstanceId == id) {
                _uiState.update { it.copy(interstitialState = ProfileInterstitialState.Finished) }
            }
            interstitialJob = null
        }
    }

    fun setPageInstanceId(id: String?) {
        // Blank input becomes null: "  p1 " becomes "p1" and "   " becomes null. A null id leaves
        // bannerAllowed false.
        val normalized = id?.trim()?.takeIf { it.isNotEmpty() }
        if (pageInstanceId == normalized) return
        pageInstanceId = normalized
        // A new id drops the cached banner and any running load before the next load is attempted.
        banner = null
        bannerLoading = false
        bannerJob?.cancel()
        bannerJob = null
        bannerAllowed = normalized != null
        _uiState.update { it.copy(banner = null, materialAccountId = normalized) }
        maybeLoadBanner()
    }

    fun onPageVisible(id: String) {
        // The id must equal the trimmed id stored by onPageChanged; any other id is ignored.
        if (_uiState.value.pageInstanceId == id) {
            pageVisible = true
            maybeLoadBanner()
            maybeRequestInterstitial()
        }
    }

    fun onPageHidden(id: String) {
        if (_uiState.value.pageInstanceId == id) {
            // The bump makes a result from the cancelled interstitial job stale, so it cannot mark
            // the page Finished.
            generation += 1L
            cancelJobs()
            pageVisible = false
            _uiState.update {
                it.copy(
                    pageInstanceId = null,
                    interstitialState = if (interstitialShown) {
                        ProfileInterstitialState.Finished
                    } else {
                        ProfileInterstitialState.Waiting
                    },
                )
            }
        }
    }

    fun onPageChanged(id: String) {
        val normalized = id.trim()
        if (normalized.isEmpty()) return
        if (_uiState.value.pageInstanceId == normalized) return
        cancelJobs()
        generation += 1L
        // Visibility is reset, so the banner and the interstitial wait for onPageVisible with this
        // id.
        pageVisible = false
        _uiState.update {
            it.copy(
                pageInstanceId = normalized,
                interstitialState = if (interstitialShown) {
                    ProfileInterstitialState.Finished
                } else {
                    ProfileInterstitialState.Waiting
                },
            )
        }
        maybeLoadBanner()
    }

    fun cancelJobs() {
        // Cancelling the banner job is what lets the cancellation handler in maybeLoadBanner clear
        // bannerLoading.
        interstitialJob?.cancel()
        interstitialJob = null
        bannerJob?.cancel()
        bannerJob = null
    }

    fun completeInterstitial() {
        // interstitialShown is left as it is, so a request cancelled while still resolving the
        // audience may be made again later.
        if (interstitialJob?.isActive == true) {
            generation += 1L
            interstitialJob?.cancel()
            interstitialJob = null
            _uiState.update { it.copy(interstitialState = ProfileInterstitialState.Finished) }
        }
    }

    fun maybeLoadBanner() {
        val id = _uiState.value.pageInstanceId ?: return
        val access = accessSnapshot ?: return
        // A finished load leaves bannerLoading true. Later calls therefore stop here until
        // setPageInstanceId or an ineligible access emission clears it.
        if (bannerLoading) return
        if (bannerJob?.isActive == true) return
        if (!pageVisible || !ProfileAdvertisingEligibility.canShowAdvertisingWithFlag(access, !bannerAllowed)) {
            return
        }
        bannerLoading = true
        bannerJob = viewModelScope.launch {
            try {
                val loadedBanner = loadBanner()
                // The cache is updated even if the page changed. The state is only updated for the
                // same page, and only when the latest snapshot still allows it.
                banner = loadedBanner
                if (_uiState.value.pageInstanceId == id) {
                    val latestAccess = accessSnapshot
                    if (latestAccess != null &&
                        ProfileAdvertisingEligibility.canShowAdvertisingWithFlag(latestAccess, !bannerAllowed)
                    ) {
                        _uiState.update {
                            it.copy(banner = loadedBanner, materialAccountId = pageInstanceId)
                        }
                    }
                }
            } catch (cancellation: CancellationException) {
                bannerLoading = false
                throw cancellation
            } catch (_: Exception) {
                // A failed load clears the cache and leaves the state unchanged.
                banner = null
            } finally {
                // Runs after completion, failure and cancellation, so later isActive checks see no
                // job.
                bannerJob = null
            }
        }
    }
}
