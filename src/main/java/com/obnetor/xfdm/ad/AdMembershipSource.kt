/*
 * Exposes the current ad audience as a singleton StateFlow by wrapping each ad-free decision in an
 * AdAudience.
 */
package com.obnetor.xfdm.ad

import dravovex.AdAudience
import com.obnetor.xfdm.domain.usecase.adfree.ObserveAdFreeDecisionUseCase
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@Singleton
class AdMembershipSource @Inject constructor(
    observeAdFreeDecision: ObserveAdFreeDecisionUseCase,
    scope: CoroutineScope,
) {
    /**
     * Collection starts eagerly in the injected scope at construction. Readers see
     * AdAudience.initial() until the first decision arrives, and the latest value after that.
     */
    val membershipState: StateFlow<AdAudience> =
        observeAdFreeDecision().map { AdAudience(it) }.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = AdAudience.initial(),
        )

}
