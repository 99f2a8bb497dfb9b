/*
 * Suspend-style fetch of ad configuration for one AndroidAdConfigRequest, resolved through the
 * Continuation.
 */
package com.obnetor.xfdm.data.supabase.ad;

import kotlin.coroutines.Continuation;

public interface AdRemoteSource {
    Object fetchAdConfig(AndroidAdConfigRequest androidAdConfigRequest, Continuation continuation);
}
