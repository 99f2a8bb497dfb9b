/*
 * Builds a WeChatShareUseCase from an AccountRepository by calling createWeChatShare on
 * WechatBindingUseCases.factory and returning what d.d gives back.
 */
package com.obnetor.xfdm.data.repository.wechat;

import com.obnetor.xfdm.domain.repository.AccountRepository;

import wechat.WeChatShareUseCase;

import dagger.internal.d;
import dagger.internal.e;

public abstract class WeChatShareProvider implements e<WeChatShareUseCase> {

    public static WeChatShareUseCase provide(AccountRepository accountRepository) {
        // The repository is handed on unchanged, and no state is kept.
        return d.d(WechatBindingUseCases.factory.createWeChatShare(accountRepository));
    }
}
