package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ContentRepository

class SetContributorVisibilityUseCase(private val repository: ContentRepository) {
    /**
     * Forwards to setContributorVisibility and returns its result; this layer does not check show or
     * expectedAttributionVersion.
     */
    suspend fun setContributorVisibility(id: String, show: Boolean, expectedAttributionVersion: Int) =
        repository.setContributorVisibility(id, show, expectedAttributionVersion)
}
