/*
 * Pairs a parsed HomeFeed with the raw JSON string kept alongside it.
 */
package com.obnetor.xfdm.data.supabase.home

import app.home.HomeFeed

data class RemoteHomeFeed(
    val rawJson: String,
    val feed: HomeFeed
)
