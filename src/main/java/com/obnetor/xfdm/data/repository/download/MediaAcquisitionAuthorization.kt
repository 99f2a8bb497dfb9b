/*
 * Carries a download's URL, content identity, revision and optional expiry in epoch seconds.
 */
package com.obnetor.xfdm.data.repository.download

data class MediaAcquisitionAuthorization(
    val downloadId: String,
    val url: String,
    val contentIdentity: String,
    val contentRevision: String,
    val expiresAtEpochSeconds: Long?,
)
