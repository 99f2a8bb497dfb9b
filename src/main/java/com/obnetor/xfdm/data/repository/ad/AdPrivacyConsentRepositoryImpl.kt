/*
 * Emits the crash-reporting consent preference from UserPreferencesRepository, unchanged, as this
 * source's Boolean value stream.
 */
package com.obnetor.xfdm.data.repository.ad

import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.domain.repository.ValueStreamSource
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class AdPrivacyConsentRepositoryImpl @Inject constructor(
    private val preferences: UserPreferencesRepository,
) : ValueStreamSource<Boolean> {
    override fun observeValues(): Flow<Boolean> = preferences.crashReportingConsentFlow
}
