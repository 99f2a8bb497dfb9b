/*
 * Account contract with an observable account Flow and suspending calls that load the session,
 * switch a Set of scopes on or off, log out, and delete the account.
 */
package com.obnetor.xfdm.data.supabase.wechat;

import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface WeChatAccountRepository {
  Flow observeAccount();

  Object loadSession(Continuation continuation);

  Object updateScopes(boolean enabled, Set scopes, Continuation continuation);

  Object logout(Continuation continuation);

  Object deleteAccount(Continuation continuation);
}
