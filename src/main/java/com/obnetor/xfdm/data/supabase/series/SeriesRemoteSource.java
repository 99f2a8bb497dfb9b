package com.obnetor.xfdm.data.supabase.series;

import app.series.SeriesDetail;

import kotlin.coroutines.Continuation;

/**
 * Suspending lookup of one series by its numeric id; null when the series does not exist.
 */
public interface SeriesRemoteSource {
    Object fetchSeries(long seriesId, Continuation<? super SeriesDetail> continuation);
}
