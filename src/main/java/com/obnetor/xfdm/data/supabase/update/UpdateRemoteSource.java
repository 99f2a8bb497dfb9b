package com.obnetor.xfdm.data.supabase.update;

import kotlin.coroutines.Continuation;

/**
 * Suspending update check, driven entirely by the request object.
 */
public interface UpdateRemoteSource {
    Object checkUpdate(AppUpdateRemoteRequest request, Continuation continuation);
}
