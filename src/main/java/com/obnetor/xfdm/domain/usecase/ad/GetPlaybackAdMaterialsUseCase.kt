/*
 * Loads ad materials for both playback placements in a single repository request and sorts them
 * into the below-player and pause slots of one result.
 */
package com.obnetor.xfdm.domain.usecase.ad

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.domain.repository.BulkActionRepository
import dravovex.PlaybackAdMaterials

class GetPlaybackAdMaterialsUseCase(
    private val repository: BulkActionRepository,
) {
    suspend fun loadPlaybackMaterials(): PlaybackAdMaterials {
        val materials = repository.deleteAll(playbackPlacements)
        // Each slot keeps the first material with its placement, or null when none came back, so
        // any extra materials for a slot are ignored.
        return PlaybackAdMaterials(
            playerBelow = materials.firstOrNull { material ->
                material.placement == AdPlacementCode.PlayerBelow
            },
            playerPause = materials.firstOrNull { material ->
                material.placement == AdPlacementCode.PlayerPause
            },
        )
    }

    private companion object {
        val playbackPlacements: Set<AdPlacementCode> = setOf(
            AdPlacementCode.PlayerBelow,
            AdPlacementCode.PlayerPause,
        )
    }
}
