package com.obnetor.xfdm.data.supabase.series;

import kotlin.coroutines.Continuation;

/**
 * Suspending lookup of one series by its numeric id.
 */
public interface SeriesRemoteSource {
    Object fetchSeries(long seriesId, Continuation continuation);
}
