package com.obnetor.xfdm.domain.usecase.user

import dravovex.AdAudience
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class AwaitAdAudienceUseCase(
    private val audience: Flow<AdAudience>,
) {
    // Waits up to 3 seconds for a resolved audience, falling back to NoOne.
    suspend operator fun invoke(): AdAudience =
        withTimeoutOrNull(3000L) {
            // NoOne values are skipped, so the timeout also covers a stream that only ever emits
            // NoOne.
            audience.first { !it.isNoOne }
        } ?: AdAudience.initial()

    companion object
}
