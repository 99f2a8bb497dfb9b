/*
 * Builds a WeChatAuthUseCase from an AccountRepository through the static factory member of
 * WechatBindingUseCases, returning what d.d gives back.
 */
package com.obnetor.xfdm.data.repository.wechat;

import com.obnetor.xfdm.domain.repository.AccountRepository;

import wechat.WeChatAuthUseCase;

import dagger.internal.d;
import dagger.internal.e;

public abstract class WeChatAuthProvider implements e<WeChatAuthUseCase> {

    public static WeChatAuthUseCase provide(AccountRepository accountRepository) {
        // WechatBindingUseCases.factory must be non-null when this runs, or the call throws
        // NullPointerException.
        return d.d(WechatBindingUseCases.factory.createWeChatAuth(accountRepository));
    }
}
