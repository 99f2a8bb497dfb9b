/*
 * Pairs a request body string with a map of HTTP header names and values.
 */
package com.obnetor.xfdm.data.supabase.adfree

internal data class AdFreePermitHttpRequest(
    val body: String,
    val headers: Map<String, String>,
)
