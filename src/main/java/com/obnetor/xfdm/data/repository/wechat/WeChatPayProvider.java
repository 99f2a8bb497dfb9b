/*
 * Builds a WeChatPayUseCase from an AccountRepository through
 * WechatBindingUseCases.factory.createWeChatPay and returns what d.d gives back.
 */
package com.obnetor.xfdm.data.repository.wechat;

import com.obnetor.xfdm.domain.repository.AccountRepository;

import wechat.WeChatPayUseCase;

import dagger.internal.d;
import dagger.internal.e;

/**
 * Abstract, so provide is reached statically.
 */
public abstract class WeChatPayProvider implements e<WeChatPayUseCase> {

    public static WeChatPayUseCase provide(AccountRepository accountRepository) {
        return d.d(WechatBindingUseCases.factory.createWeChatPay(accountRepository));
    }
}
