/*
 * Builds a WeChatMessageUseCase from an AccountRepository via
 * WechatBindingUseCases.factory.createWeChatMessage, returning what d.d gives back for it.
 */
package com.obnetor.xfdm.data.repository.wechat;

import com.obnetor.xfdm.domain.repository.AccountRepository;

import wechat.WeChatMessageUseCase;

import dagger.internal.d;
import dagger.internal.e;

public abstract class WeChatMessageProvider implements e<WeChatMessageUseCase> {

    public static WeChatMessageUseCase provide(AccountRepository accountRepository) {
        // The factory field must be non-null by the time provide runs.
        return d.d(WechatBindingUseCases.factory.createWeChatMessage(accountRepository));
    }
}
