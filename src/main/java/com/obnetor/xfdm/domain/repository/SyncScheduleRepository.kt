package com.obnetor.xfdm.domain.repository

import com.obnetor.xfdm.domain.model.ad.AdFreeLease
import java.time.Duration
import kotlinx.coroutines.flow.Flow

/** The temporary ad-free lease a rewarded ad grants. */
interface SyncScheduleRepository {
    fun observeSchedule(): Flow<AdFreeLease?>

    suspend fun schedule(duration: Duration): AdFreeLease
}
