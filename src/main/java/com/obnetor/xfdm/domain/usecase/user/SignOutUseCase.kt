/*
 * Signs the user out after clearing the ad-free sync state.
 */
package com.obnetor.xfdm.domain.usecase.user

import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository
import com.obnetor.xfdm.domain.repository.LibrarySearchRepository

class SignOutUseCase(
    private val repository: LibrarySearchRepository,
    private val adFreePermits: AdFreeSyncRepository,
) {
    suspend operator fun invoke() = run {
        // This runs first, so if clearSyncState throws, signOut is never reached; invoke returns
        // signOut's result.
        adFreePermits.clearSyncState()
        repository.signOut()
    }
}
