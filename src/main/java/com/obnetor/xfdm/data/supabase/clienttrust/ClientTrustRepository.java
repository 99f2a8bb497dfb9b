/*
 * Suspend-style client trust operations: fetch the current value, submit request metadata, run an
 * exchange request, and clear.
 */
package com.obnetor.xfdm.data.supabase.clienttrust;

import kotlin.coroutines.Continuation;

public interface ClientTrustRepository {
    Object fetchCurrent(Continuation continuation);
    Object submitMetadata(ClientTrustRequestMetadata clientTrustRequestMetadata, Continuation continuation);
    Object exchange(ClientTrustExchangeRequest clientTrustExchangeRequest, Continuation continuation);

    Object clear(Continuation continuation);

}
