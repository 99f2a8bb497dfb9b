/*
 * A signed media URL with an optional expiry in epoch seconds.
 */
package com.obnetor.xfdm.core.media.auth

data class SignedMediaUrl(
    val url: String,
    val expiresAtEpochSeconds: Long? = null,
)
