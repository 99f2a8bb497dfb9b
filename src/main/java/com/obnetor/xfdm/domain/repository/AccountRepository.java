/*
 * Domain-level account contract shaped like WeChatAccountRepository: a Flow of the account plus
 * suspending load, scope update, logout and delete calls.
 */
package com.obnetor.xfdm.domain.repository;

import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface AccountRepository {
  Flow observeAccount();

  Object loadAccount(Continuation continuation);

  Object updateScopes(boolean enabled, Set scopes, Continuation continuation);

  Object logoutAccount(Continuation continuation);

  Object deleteAccount(Continuation continuation);
}
