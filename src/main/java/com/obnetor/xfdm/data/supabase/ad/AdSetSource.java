/*
 * Suspend-style fetch of ads for a raw, untyped Set argument.
 */
package com.obnetor.xfdm.data.supabase.ad;

import java.util.Set;

import kotlin.coroutines.Continuation;

public interface AdSetSource {
    Object fetchAds(Set set, Continuation continuation);
}
