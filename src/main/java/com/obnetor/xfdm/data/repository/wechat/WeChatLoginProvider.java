/*
 * Builds a WeChatLoginUseCase from an AccountRepository by calling createWeChatLogin on
 * WechatBindingUseCases.factory and returning what d.d gives back.
 */
package com.obnetor.xfdm.data.repository.wechat;

import com.obnetor.xfdm.domain.repository.AccountRepository;

import wechat.WeChatLoginUseCase;

import dagger.internal.d;
import dagger.internal.e;

public abstract class WeChatLoginProvider implements e<WeChatLoginUseCase> {

    public static WeChatLoginUseCase provide(AccountRepository accountRepository) {
        // Reads the static factory field on each call, and nothing is cached here.
        return d.d(WechatBindingUseCases.factory.createWeChatLogin(accountRepository));
    }
}
