/*
 * Adapts the remote WeChat account source to AccountRepository. The observed state passes through
 * with consecutive duplicates dropped, and each suspend call wraps the remote result in
 * BindingResult. Every call maps errors the same way: cancellation is rethrown,
 * WechatBindingRemoteException becomes Failure with its own reason, and any other Throwable
 * becomes Failure(Unknown).
 */
package com.obnetor.xfdm.data.repository.wechat

import com.obnetor.xfdm.data.supabase.wechat.WeChatAccountRepository
import com.obnetor.xfdm.data.supabase.wechat.WechatBindingRemoteException
import com.obnetor.xfdm.domain.model.wechat.WechatBindingFailureReason
import binding.BindingCode
import binding.BindingScreenState
import binding.BoundAccount
import com.obnetor.xfdm.domain.repository.AccountRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import result.BindingResult

class WechatBindingRepositoryImpl @Inject constructor(
    private val remote: WeChatAccountRepository,
) : AccountRepository {

    /**
     * Built once per instance, so every observeAccount call returns this same flow, and a state
     * equal to the previous one is not emitted again.
     */
    private val bindings = remote.observeAccount().distinctUntilChanged()

    override fun observeAccount(): Flow<BindingScreenState> = bindings

    override suspend fun getBinding(): BindingResult<BoundAccount?> = try {
        BindingResult.Success(remote.fetchBinding())
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: WechatBindingRemoteException) {
        // The reason chosen by the remote layer is passed through unchanged.
        BindingResult.Failure(exception.reason)
    } catch (_: Throwable) {
        // Any other error, including runtime exceptions, collapses to Unknown, so callers only
        // ever handle a BindingResult.
        BindingResult.Failure(WechatBindingFailureReason.Unknown)
    }

    override suspend fun updateBinding(
        enabled: Boolean,
        scopes: Set<String>,
    ): BindingResult<Boolean> = try {
        // Scopes are forwarded as given, including an empty set, and Success carries the remote's
        // Boolean as it is.
        BindingResult.Success(remote.updateBinding(enabled, scopes))
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: WechatBindingRemoteException) {
        BindingResult.Failure(exception.reason)
    } catch (_: Throwable) {
        BindingResult.Failure(WechatBindingFailureReason.Unknown)
    }

    override suspend fun issueChallenge(): BindingResult<BindingCode> = try {
        BindingResult.Success(remote.issueChallenge())
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: WechatBindingRemoteException) {
        BindingResult.Failure(exception.reason)
    } catch (_: Throwable) {
        BindingResult.Failure(WechatBindingFailureReason.Unknown)
    }

    /**
     * Success carries whether a binding was there to delete.
     */
    override suspend fun deleteBinding(): BindingResult<Boolean> = try {
        BindingResult.Success(remote.deleteBinding())
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: WechatBindingRemoteException) {
        BindingResult.Failure(exception.reason)
    } catch (_: Throwable) {
        BindingResult.Failure(WechatBindingFailureReason.Unknown)
    }
}
