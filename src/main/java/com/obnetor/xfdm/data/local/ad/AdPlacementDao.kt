package com.obnetor.xfdm.data.local.ad

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import dravovex.AdFrequencyState
import java.time.Instant
import java.time.LocalDate

/** The stored ad frequency history: per-session, per-day and last-shown records. */
interface AdPlacementDao {
    /** Starts the session [adId]; the counts of any other session are dropped. */
    suspend fun deletePlacement(adId: String)

    suspend fun getPlacements(): AdFrequencyState

    /**
     * A placement records both an instant and a calendar date alongside the session.
     */
    suspend fun insertPlacement(placement: AdPlacementCode, session: String, instant: Instant, localDate: LocalDate)
}
