package com.obnetor.xfdm.data.repository.wechat

import com.obnetor.xfdm.domain.repository.AccountRepository
import usecase.DeleteWechatBindingUseCase
import usecase.GetWechatBindingUseCase
import usecase.IssueWechatChallengeUseCase
import usecase.ObserveWechatBindingUseCase
import usecase.RefreshWechatBindingUseCase
import usecase.UpdateWechatBindingUseCase

/**
 * Abstract and holding only a companion, so it is never instantiated; call the factories as
 * WechatBindingUseCases.createX(repository).
 */
abstract class WechatBindingUseCases {

    companion object Factory {
        /**
         * Each call builds a new use case instance around the given repository.
         */
        fun createDeleteWechatBindingUseCase(repository: AccountRepository): DeleteWechatBindingUseCase =
            DeleteWechatBindingUseCase(repository)

        fun createObserveWechatBindingUseCase(repository: AccountRepository): ObserveWechatBindingUseCase =
            ObserveWechatBindingUseCase(repository)

        fun createUpdateWechatBindingUseCase(repository: AccountRepository): UpdateWechatBindingUseCase =
            UpdateWechatBindingUseCase(repository)

        fun createIssueWechatChallengeUseCase(repository: AccountRepository): IssueWechatChallengeUseCase =
            IssueWechatChallengeUseCase(repository)

        fun createGetWechatBindingUseCase(repository: AccountRepository): GetWechatBindingUseCase =
            GetWechatBindingUseCase(repository)

        fun createRefreshWechatBindingUseCase(repository: AccountRepository): RefreshWechatBindingUseCase =
            RefreshWechatBindingUseCase(repository)
    }
}
