/*
 * Suspend-style sync of an ad-free permit request together with an extra string argument.
 */
package com.obnetor.xfdm.data.supabase.adfree;

import kotlin.coroutines.Continuation;

public interface AdFreeRemoteSource {
    Object syncPermit(AdFreePermitSyncRequest adFreePermitSyncRequest, String str, Continuation continuation);
}
