package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ContentRepository

class ListMySubmissionsUseCase(
    private val repository: ContentRepository
) {
    /**
     * limit and offset pass to listMine unchecked; zero or negative values are not rejected
     * here.
     */
    suspend fun listMine(
        limit: Int,
        offset: Int
    ) = repository.listMine(limit, offset)
}
