package com.obnetor.xfdm.core.network;

import io.github.jan.supabase.gotrue.user.UserSession;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.l1_2;

/**
 * Continuation parameters mark Kotlin suspend functions; the Object result may be the suspension
 * marker, not the value.
 */
public abstract interface SessionManager {
    public abstract Object signInWithToken(String accessToken, Continuation continuation);
    public abstract Object awaitInitialization(Continuation continuation);
    public abstract l1_2 getStatus();
    public abstract Object replaceSession(UserSession session, UserSession lastFetched, Continuation continuation);
    public abstract Object clear(Continuation continuation);
}
