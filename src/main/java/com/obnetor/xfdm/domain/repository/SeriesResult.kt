/*
 * Series detail lookup result: the detail, NotFound carrying the series id, or an error with
 * message and nullable cause.
 */
package com.obnetor.xfdm.domain.repository

import app.series.SeriesDetail

sealed interface SeriesResult {
    data class Content(
        val detail: SeriesDetail,
    ) : SeriesResult

    data class NotFound(
        val seriesId: Long,
    ) : SeriesResult

    data class Error(
        val message: String,
        val cause: Throwable?,
    ) : SeriesResult
}
