/*
 * Series screen states: loading, loaded detail, missing series, or error with its count of
 * consecutive failed loads.
 */
package com.obnetor.xfdm.feature.series

import app.series.SeriesDetail

sealed interface SeriesUiState {
    data object Loading : SeriesUiState

    data class Content(val detail: SeriesDetail) : SeriesUiState

    data class NotFound(val seriesId: Long) : SeriesUiState

    data class Error(
        val message: String,
        val consecutiveFailures: Int
    ) : SeriesUiState
}
