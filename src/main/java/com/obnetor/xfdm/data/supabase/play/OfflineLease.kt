package com.obnetor.xfdm.data.supabase.play

/**
 * One stored offline lease sent for renewal: the download, its lease and the installation it is
 * bound to.
 */
data class OfflineLease(
    val downloadId: String,
    val leaseId: String,
    val installationBinding: String,
)
