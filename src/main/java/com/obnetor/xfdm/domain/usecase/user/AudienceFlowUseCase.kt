package com.obnetor.xfdm.domain.usecase.user

import dravovex.AdAudience
import kotlinx.coroutines.flow.Flow

/** Exposes the ad audience stream. */
class AudienceFlowUseCase(private val audience: Flow<AdAudience>) {
    /**
     * Returns the injected flow as is; NoOne values are not filtered out here.
     */
    fun getAudience(): Flow<AdAudience> = audience
}
