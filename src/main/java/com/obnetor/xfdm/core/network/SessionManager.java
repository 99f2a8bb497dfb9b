/*
 * Declares session operations in Kotlin suspend form, where each method except getStatus takes a
 * Continuation and returns Object. getStatus exposes the current SessionStatus as a StateFlow
 * without suspending, so callers can read or collect it at any time.
 */
package com.obnetor.xfdm.core.network;

import io.github.jan.supabase.gotrue.SessionStatus;
import io.github.jan.supabase.gotrue.user.UserSession;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.StateFlow;

public abstract interface SessionManager {
    public abstract Object requestNewTokens(String refreshToken, Continuation<? super UserSession> continuation);
    public abstract Object awaitInitialization(Continuation<? super Unit> continuation);
    public abstract StateFlow<SessionStatus> getStatus();
    public abstract Object replaceSession(UserSession session, UserSession lastFetched, Continuation<? super Unit> continuation);
    public abstract Object clear(Continuation<? super Unit> continuation);
}
