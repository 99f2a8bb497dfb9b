/*
 * Streams ad access states built from the caller's privacy-acceptance and audience flows together
 * with the stored preferences and schedule, dropping any state equal to the one before it.
 */
package com.obnetor.xfdm.domain.usecase.ad

import com.obnetor.xfdm.domain.repository.SyncScheduleRepository
import com.obnetor.xfdm.domain.repository.UserPreferenceRepository
import dravovex.AdAccessState
import dravovex.AdAudience
import java.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

class ObserveAdAccessUseCase(
    private val runtimeConfigRepository: UserPreferenceRepository,
    private val entitlementRepository: SyncScheduleRepository,
    private val clock: Clock,
) {
    /**
     * combine waits until all four flows have emitted once, then rebuilds the state on every later
     * emission from any of them; evaluatedAt is stamped by the clock at each rebuild.
     */
    operator fun invoke(
        privacyPolicyAccepted: Flow<Boolean>,
        audience: Flow<AdAudience>,
    ): Flow<AdAccessState> = combine(
        privacyPolicyAccepted,
        audience,
        runtimeConfigRepository.observePreferences(),
        entitlementRepository.observeSchedule(),
    ) { accepted, currentAudience, runtimeConfig, lease ->
        AdAccessState(
            privacyPolicyAccepted = accepted,
            runtimeConfig = runtimeConfig,
            lease = lease,
            evaluatedAt = clock.instant(),
            adAudience = currentAudience,
        )
    }.distinctUntilChanged()
}
