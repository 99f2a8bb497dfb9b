/*
 * Offers two profile page reads, one cached and one full, and each forwards to a single
 * ProfileRepository call with no mapping.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ProfileRepository

class GetProfileSummaryUseCase(
    private val repository: ProfileRepository
) {
    /**
     * 读取当前账号可立即展示的首屏摘要数据
     */
    suspend fun getSummary() =
        repository.loadCachedProfilePageData()

    /**
     * 读取当前账号完整个人页数据
     */
    suspend fun getFullProfile() =
        repository.loadProfilePageData()
}
