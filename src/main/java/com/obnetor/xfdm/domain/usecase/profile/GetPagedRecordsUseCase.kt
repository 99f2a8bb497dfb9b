package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ContentRepository

class GetPagedRecordsUseCase(
    private val repository: ContentRepository
) {
    /**
     * limit and offset pass to listMine unchecked; zero or negative values are not rejected
     * here.
     */
    suspend fun getPagedRecords(
        limit: Int,
        offset: Int
    ) = repository.listMine(limit, offset)
}
