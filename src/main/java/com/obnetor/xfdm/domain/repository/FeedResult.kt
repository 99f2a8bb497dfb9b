/*
 * Schedule feed load result: the feed with an optional notice, or an error message and nullable
 * cause.
 */
package com.obnetor.xfdm.domain.repository

import app.schedule.ScheduleFeed

sealed interface FeedResult {
    data class Content(
        val feed: ScheduleFeed,
        val notice: String? = null,
    ) : FeedResult

    data class Error(
        val message: String,
        val cause: Throwable?,
    ) : FeedResult
}
