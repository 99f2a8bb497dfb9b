package com.obnetor.xfdm.domain.repository

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import dravovex.OperationalAdMaterial

interface BulkActionRepository {
    /**
     * The operational ad materials of these placements; duplicates in the set collapse.
     */
    suspend fun deleteAll(ids: Set<AdPlacementCode>): List<OperationalAdMaterial>
}
