/*
 * Hilt module in the singleton component that wires the WeChat binding stack. AccountRepository
 * resolves to WechatBindingRepositoryImpl, whose WeChatAccountRepository dependency resolves to
 * SupabaseWechatBindingRemoteDataSource. Each provided use case is constructed with that
 * AccountRepository.
 */
package com.obnetor.xfdm.data.repository.wechat

import com.obnetor.xfdm.data.supabase.wechat.SupabaseWechatBindingRemoteDataSource
import com.obnetor.xfdm.data.supabase.wechat.WeChatAccountRepository
import com.obnetor.xfdm.domain.repository.AccountRepository
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import usecase.DeleteBindingUseCase
import usecase.GetBindingUseCase
import usecase.IssueChallengeUseCase
import usecase.ObserveAuthState
import usecase.UpdateEnabledUseCase
import usecase.UpdatePreferenceUseCase

/**
 * The WeChat binding use cases WechatBindingViewModel takes, each around the one AccountRepository.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class WechatBindingUseCases {
    @Binds
    abstract fun bindAccountRepository(impl: WechatBindingRepositoryImpl): AccountRepository

    @Binds
    abstract fun bindWeChatAccountRepository(impl: SupabaseWechatBindingRemoteDataSource): WeChatAccountRepository

    companion object Factory {
        @Provides
        fun createDeleteBindingUseCase(repository: AccountRepository) = DeleteBindingUseCase(repository)

        @Provides
        fun createObserveAuthState(repository: AccountRepository) = ObserveAuthState(repository)

        @Provides
        fun createUpdateEnabledUseCase(repository: AccountRepository) = UpdateEnabledUseCase(repository)

        @Provides
        fun createIssueChallengeUseCase(repository: AccountRepository) = IssueChallengeUseCase(repository)

        @Provides
        fun createGetBindingUseCase(repository: AccountRepository) = GetBindingUseCase(repository)

        @Provides
        fun createUpdatePreferenceUseCase(repository: AccountRepository) = UpdatePreferenceUseCase(repository)
    }
}
