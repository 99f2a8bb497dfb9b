package com.obnetor.xfdm.data.repository.download

internal data class MediaAcquisitionAuthorization(
    val downloadId: String,
    val url: String,
    val contentIdentity: String,
    val contentRevision: String,
    val expiresAtEpochSeconds: Long?,
)
