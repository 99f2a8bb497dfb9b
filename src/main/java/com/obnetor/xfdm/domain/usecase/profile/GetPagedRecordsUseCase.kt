package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ContentRepository

class GetPagedRecordsUseCase(
    private val repository: ContentRepository
) {
    /**
     * pageNo and pageSize pass to rateContent unchecked; zero or negative values are not rejected
     * here.
     */
    suspend fun getPagedRecords(
        pageNo: Int,
        pageSize: Int
    ) = repository.rateContent(pageNo, pageSize)
}
