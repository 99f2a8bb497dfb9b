/*
 * Pairs a request body string with its header map for one playback HTTP call.
 */
package com.obnetor.xfdm.data.supabase.play

data class AndroidPlaybackHttpRequest(
    val body: String,
    val headers: Map<String, String>,
)
