/*
 * Builds a WeChatUserUseCase from an AccountRepository via
 * WechatBindingUseCases.factory.createWeChatUser, returning what d.d gives back for that result.
 */
package com.obnetor.xfdm.data.repository.wechat;

import com.obnetor.xfdm.domain.repository.AccountRepository;

import wechat.WeChatUserUseCase;

import dagger.internal.d;
import dagger.internal.e;

public abstract class WeChatUserProvider implements e<WeChatUserUseCase> {

    public static WeChatUserUseCase provide(AccountRepository accountRepository) {
        // Uses the same factory as the other WeChat providers; only the create method differs.
        return d.d(WechatBindingUseCases.factory.createWeChatUser(accountRepository));
    }
}
