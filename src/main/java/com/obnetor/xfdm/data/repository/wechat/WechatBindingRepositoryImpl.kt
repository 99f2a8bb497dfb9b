package com.obnetor.xfdm.data.repository.wechat

import com.obnetor.xfdm.data.supabase.wechat.WeChatAccountRepository
import com.obnetor.xfdm.data.supabase.wechat.WechatBindingRemoteException
import com.obnetor.xfdm.domain.model.wechat.WechatBindingFailureReason
import com.obnetor.xfdm.domain.model.wechat.WechatBindingSession
import com.obnetor.xfdm.domain.model.wechat.WechatScope
import com.obnetor.xfdm.domain.repository.AccountRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.w
import result.BindingResult

/**
 * Wraps every remote call in BindingResult, so callers get a Failure with a reason instead of an
 * exception; cancellation is the only exception let through.
 */
class WechatBindingRepositoryImpl @Inject constructor(
    private val remote: WeChatAccountRepository,
) : AccountRepository {

    /**
     * Built once at construction, so every observeAccount caller receives this same Flow instance.
     */
    private val bindings = remote.observeAccount().w()

    override fun observeAccount(): Flow<WechatBindingSession?> = bindings

    override suspend fun getBinding(): BindingResult<WechatBindingSession?> = try {
        BindingResult.Success(remote.loadSession())
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: WechatBindingRemoteException) {
        BindingResult.Failure(exception.reason)
    } catch (_: Throwable) {
        BindingResult.Failure(WechatBindingFailureReason.Unknown)
    }

    override suspend fun updateBinding(
        enabled: Boolean,
        scopes: Set<WechatScope>,
    ): BindingResult<WechatBindingSession?> = try {
        BindingResult.Success(remote.updateScopes(enabled, scopes))
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: WechatBindingRemoteException) {
        BindingResult.Failure(exception.reason)
    } catch (_: Throwable) {
        BindingResult.Failure(WechatBindingFailureReason.Unknown)
    }

    override suspend fun issueChallenge(): BindingResult<WechatBindingSession?> = try {
        BindingResult.Success(remote.logout())
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: WechatBindingRemoteException) {
        BindingResult.Failure(exception.reason)
    } catch (_: Throwable) {
        BindingResult.Failure(WechatBindingFailureReason.Unknown)
    }

    /**
     * deleteAccount yields no value, so success carries Unit.
     */
    override suspend fun deleteBinding(): BindingResult<Unit> = try {
        BindingResult.Success(remote.deleteAccount())
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: WechatBindingRemoteException) {
        BindingResult.Failure(exception.reason)
    } catch (_: Throwable) {
        BindingResult.Failure(WechatBindingFailureReason.Unknown)
    }
}
