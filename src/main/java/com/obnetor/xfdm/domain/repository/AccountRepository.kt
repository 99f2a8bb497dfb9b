package com.obnetor.xfdm.domain.repository

import binding.BindingCode
import binding.BindingScreenState
import binding.BoundAccount
import kotlinx.coroutines.flow.Flow
import result.BindingResult

/** The WeChat binding of the signed-in account; failures come back as BindingResult.Failure. */
interface AccountRepository {
    fun observeAccount(): Flow<BindingScreenState>

    suspend fun getBinding(): BindingResult<BoundAccount?>

    suspend fun updateBinding(enabled: Boolean, scopes: Set<String>): BindingResult<Boolean>

    suspend fun issueChallenge(): BindingResult<BindingCode>

    suspend fun deleteBinding(): BindingResult<Boolean>
}
