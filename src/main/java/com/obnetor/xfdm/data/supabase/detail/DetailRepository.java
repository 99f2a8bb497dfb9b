package com.obnetor.xfdm.data.supabase.detail;

import kotlin.coroutines.Continuation;

/**
 * Suspend-style lookups; every method except fetchSummary is keyed by a long id.
 */
public interface DetailRepository {
    Object fetchSummary(Continuation continuation);

    Object fetchDetail(long id, Continuation continuation);

    Object fetchImages(long id, Continuation continuation);

    Object fetchReviews(long id, Continuation continuation);

    Object fetchRelated(long id, Continuation continuation);
}
