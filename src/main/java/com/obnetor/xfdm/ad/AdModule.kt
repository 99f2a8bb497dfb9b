/*
 * Wires the ad layer into the Hilt singleton graph. One AdCoordinator is built here and handed out
 * under several interfaces (AdPresenter, ConnectionStateRepository, AdPlacementWriter,
 * AdPlacementRepository, AdPlacementCacheRepository), so every use case that loads, requests or
 * shows ads shares its state. AdMembershipSource supplies one membership StateFlow, read by the
 * coordinator and both audience use cases. A single UTC Clock is shared by the coordinator and the
 * time-aware use cases.
 */
package com.obnetor.xfdm.ad

import com.obnetor.xfdm.core.ad.AdProvider
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.data.local.ad.AdPlacementDao
import com.obnetor.xfdm.data.repository.ad.AndroidAdRuntimeClientInfo
import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository
import com.obnetor.xfdm.domain.repository.AdPlacementCacheRepository
import com.obnetor.xfdm.domain.repository.AdPlacementRepository
import com.obnetor.xfdm.domain.repository.AdPlacementWriter
import com.obnetor.xfdm.domain.repository.ConnectionStateRepository
import com.obnetor.xfdm.domain.repository.SessionStateRepository
import com.obnetor.xfdm.domain.repository.SyncScheduleRepository
import com.obnetor.xfdm.domain.repository.UserPreferenceRepository
import com.obnetor.xfdm.domain.usecase.ad.AdEligibilityChecker
import com.obnetor.xfdm.domain.usecase.ad.AdFrequencyPolicy
import com.obnetor.xfdm.domain.usecase.ad.AdStateSource
import com.obnetor.xfdm.domain.usecase.ad.FreeAdPreparer
import com.obnetor.xfdm.domain.usecase.ad.ObserveAdAccessUseCase
import com.obnetor.xfdm.domain.usecase.ad.RequestPageInterstitialUseCase
import com.obnetor.xfdm.domain.usecase.ad.WatchPlaybackRewardedAdUseCase
import com.obnetor.xfdm.domain.usecase.adfree.AdFreeDecisionPolicy
import com.obnetor.xfdm.domain.usecase.adfree.ObserveAdFreeDecisionUseCase
import com.obnetor.xfdm.domain.usecase.user.AudienceFlowUseCase
import com.obnetor.xfdm.domain.usecase.user.AwaitAdAudienceUseCase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.time.Clock
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope

@Module
@InstallIn(SingletonComponent::class)
internal object AdModule {

    /**
     * Returns the coordinator object itself, so presenting goes through the same instance as
     * requesting and loading.
     */
    @Provides
    @Singleton
    fun provideAdPresenter(adCoordinator: AdCoordinator): AdPresenter = adCoordinator

    /**
     * A UTC system clock shared by the coordinator, the access check and both ad request use
     * cases, so they all compare times against one source.
     */
    @Provides
    @Singleton
    fun provideClock(): Clock = Clock.systemUTC()

    /**
     * The coordinator gets the SDK client, the preference and schedule repositories, the placement
     * DAO for frequency data and the frequency policy. Its events go to NO_OP_LISTENER and are
     * dropped in this graph. Membership comes from the shared AdMembershipSource flow rather than
     * from a separate subscription.
     */
    @Provides
    @Singleton
    fun provideAdCoordinator(
        sdkClient: AdProvider,
        runtimeConfigRepository: UserPreferenceRepository,
        entitlementRepository: SyncScheduleRepository,
        frequencyLocalDataSource: AdPlacementDao,
        frequencyPolicy: AdFrequencyPolicy,
        membershipSource: AdMembershipSource,
        analyticsReporter: AnalyticsTracker,
        clock: Clock,
        scope: CoroutineScope
    ): AdCoordinator = AdCoordinator(
        sdkClient = sdkClient,
        runtimeConfigRepository = runtimeConfigRepository,
        entitlementRepository = entitlementRepository,
        frequencyLocalDataSource = frequencyLocalDataSource,
        frequencyPolicy = frequencyPolicy,
        clock = clock,
        scope = scope,
        eventListener = AdEventListener.NO_OP_LISTENER,
        membershipState = membershipSource.membershipState,
        analyticsReporter = analyticsReporter
    )

    /**
     * One AdEligibilityChecker instance serves both the interstitial and the rewarded use case.
     */
    @Provides
    @Singleton
    fun provideDravoVex(): AdEligibilityChecker = AdEligibilityChecker()

    @Provides
    @Singleton
    fun provideAdFrequencyPolicy(): AdFrequencyPolicy = AdFrequencyPolicy()

    /**
     * Built with the same two dependencies its injectable constructor takes. Being a singleton, it
     * starts its eager collection once per app component.
     */
    @Provides
    @Singleton
    fun provideAdMembershipSource(
        observeAdFreeDecision: ObserveAdFreeDecisionUseCase,
        scope: CoroutineScope
    ): AdMembershipSource = AdMembershipSource(observeAdFreeDecision, scope)

    /**
     * The coordinator also serves as the ConnectionStateRepository that AdStateSource reads.
     */
    @Provides
    @Singleton
    fun provideAdCoordinatorRepository(adCoordinator: AdCoordinator): ConnectionStateRepository = adCoordinator

    /**
     * The channel and version values are fixed literals here and are not read from build
     * configuration.
     */
    @Provides
    @Singleton
    fun provideAdSdkConfig(): AndroidAdRuntimeClientInfo = AndroidAdRuntimeClientInfo(
        channel = "release",
        versionCode = 60026900
    )

    /**
     * This use case and AudienceFlowUseCase receive the same membership StateFlow instance, so
     * both see identical audience values.
     */
    @Provides
    @Singleton
    fun provideAwaitAdAudienceUseCase(source: AdMembershipSource): AwaitAdAudienceUseCase =
        AwaitAdAudienceUseCase(source.membershipState)

    @Provides
    @Singleton
    fun provideObserveAdAccessUseCase(
        runtimeConfigRepository: UserPreferenceRepository,
        entitlementRepository: SyncScheduleRepository,
        clock: Clock
    ): ObserveAdAccessUseCase = ObserveAdAccessUseCase(runtimeConfigRepository, entitlementRepository, clock)

    @Provides
    @Singleton
    fun provideAudienceUseCase(source: AdMembershipSource): AudienceFlowUseCase =
        AudienceFlowUseCase(source.membershipState)

    /**
     * Its output feeds AdMembershipSource, which wraps each decision in an AdAudience.
     */
    @Provides
    @Singleton
    fun provideObserveAdFreeDecisionUseCase(
        repository: AdFreeSyncRepository,
        clock: SessionStateRepository,
        policy: AdFreeDecisionPolicy
    ): ObserveAdFreeDecisionUseCase =
        ObserveAdFreeDecisionUseCase(repository, clock, policy)

    @Provides
    @Singleton
    fun provideAdLoadUseCase(repository: ConnectionStateRepository): AdStateSource =
        AdStateSource(repository)

    /**
     * Page interstitial requests reach the coordinator through this AdPlacementWriter binding.
     */
    @Provides
    @Singleton
    fun provideAdRequester(adCoordinator: AdCoordinator): AdPlacementWriter = adCoordinator

    /**
     * FreeAdPreparer works through the coordinator, which is bound as AdPlacementRepository in
     * provideAdPreparer.
     */
    @Provides
    @Singleton
    fun provideAdPreparerUseCase(preparer: AdPlacementRepository): FreeAdPreparer =
        FreeAdPreparer(preparer)

    /**
     * Receives the coordinator as its AdPlacementWriter, along with the shared eligibility checker
     * and UTC clock.
     */
    @Provides
    @Singleton
    fun provideRequestPageInterstitialUseCase(
        runtimeConfigRepository: UserPreferenceRepository,
        entitlementRepository: SyncScheduleRepository,
        requester: AdPlacementWriter,
        policy: AdEligibilityChecker,
        clock: Clock
    ): RequestPageInterstitialUseCase =
        RequestPageInterstitialUseCase(runtimeConfigRepository, entitlementRepository, requester, policy, clock)

    @Provides
    @Singleton
    fun provideAdPreparer(adCoordinator: AdCoordinator): AdPlacementRepository = adCoordinator

    /**
     * Rewarded ad requests from WatchPlaybackRewardedAdUseCase go through this
     * AdPlacementCacheRepository view of the coordinator.
     */
    @Provides
    @Singleton
    fun provideAdRewardRequester(adCoordinator: AdCoordinator): AdPlacementCacheRepository = adCoordinator

    @Provides
    @Singleton
    fun provideWatchPlaybackRewardedAdUseCase(
        runtimeConfigRepository: UserPreferenceRepository,
        entitlementRepository: SyncScheduleRepository,
        requester: AdPlacementCacheRepository,
        policy: AdEligibilityChecker,
        clock: Clock
    ): WatchPlaybackRewardedAdUseCase =
        WatchPlaybackRewardedAdUseCase(runtimeConfigRepository, entitlementRepository, requester, policy, clock)
}
