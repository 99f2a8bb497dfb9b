package com.obnetor.xfdm.data.repository.ad

import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.domain.repository.ValueStreamSource
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class AdPrivacyConsentRepositoryImpl @Inject constructor(
    private val preferences: UserPreferencesRepository,
) : ValueStreamSource<Boolean> {
    /** True once the privacy policy is accepted, as the consent screen stores it; withdrawal clears it. */
    override fun observeValues(): Flow<Boolean> = preferences.privacyPolicyAcceptedVersionFlow.map { it != null }
}
