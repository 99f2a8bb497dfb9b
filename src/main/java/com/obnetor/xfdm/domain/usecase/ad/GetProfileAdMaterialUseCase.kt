/*
 * Requests materials for the profile banner placement alone and returns the first one tagged with
 * it, or null when none is returned.
 */
package com.obnetor.xfdm.domain.usecase.ad

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.domain.repository.BulkActionRepository
import dravovex.OperationalAdMaterial

class GetProfileAdMaterialUseCase(
    private val repository: BulkActionRepository,
) {
    suspend operator fun invoke(): OperationalAdMaterial? =
        repository.deleteAll(setOf(AdPlacementCode.ProfileBanner))
            .firstOrNull { material -> material.placement == AdPlacementCode.ProfileBanner }
}
