/*
 * Fetches operational ad materials for a set of placements as of the current instant and returns
 * them in a fixed, repeatable order.
 */
package com.obnetor.xfdm.data.repository.ad

import dravovex.OperationalAdMaterial
import com.obnetor.xfdm.data.supabase.ad.AdSetSource
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.domain.repository.BulkActionRepository
import java.time.Clock
import javax.inject.Inject

class OperationalAdMaterialRepositoryImpl(
    private val remote: AdSetSource,
    private val clock: Clock,
) : BulkActionRepository {
    /**
     * Hilt uses this constructor, which fixes the clock to system UTC; the primary constructor
     * accepts any Clock.
     */
    @Inject
    constructor(remote: AdSetSource) : this(remote, Clock.systemUTC())

    override suspend fun deleteAll(placements: Set<AdPlacementCode>): List<OperationalAdMaterial> {
        val now = clock.instant()
        // Ties are broken by placement wire value, then sort order, then start time, then id.
        return remote.fetchMaterials(placements.map { it.wireValue }.toSet())
            .mapNotNull { it.toAdMaterial(now) }
            .sortedWith(
                compareBy<OperationalAdMaterial> { it.placement.wireValue }
                    .thenBy { it.sortOrder }
                    .thenBy { it.startsAt }
                    .thenBy { it.id },
            )
    }
}
