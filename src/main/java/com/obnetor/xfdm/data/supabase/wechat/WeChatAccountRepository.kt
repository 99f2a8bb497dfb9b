/*
 * WeChat binding contract: suspending calls read, update, challenge and delete the binding,
 * alongside a flow of screen state.
 */
package com.obnetor.xfdm.data.supabase.wechat

import binding.BindingCode
import binding.BindingScreenState
import binding.BoundAccount
import kotlinx.coroutines.flow.Flow

/** Failures are thrown as WechatBindingRemoteException with their reason. */
interface WeChatAccountRepository {
    fun observeAccount(): Flow<BindingScreenState>

    /**
     * A null result means no bound account came back.
     */
    suspend fun fetchBinding(): BoundAccount?

    suspend fun updateBinding(pushEnabled: Boolean, scopes: Set<String>): Boolean

    suspend fun issueChallenge(): BindingCode

    /**
     * Returns a Boolean rather than the removed binding.
     */
    suspend fun deleteBinding(): Boolean
}
