/*
 * Home feed load result: the feed with an optional notice, or an error message and nullable cause.
 */
package com.obnetor.xfdm.domain.repository

import app.home.HomeFeed

sealed interface FeedLoadResult {
    data class Content(
        val feed: HomeFeed,
        val notice: String? = null,
    ) : FeedLoadResult

    data class Error(
        val message: String,
        val cause: Throwable?,
    ) : FeedLoadResult
}
