/*
 * Carries the location, SHA-256 checksum, byte size and algorithm of one update patch.
 */
package com.obnetor.xfdm.data.supabase.update

data class AppUpdateRemotePatch(
    val patchUrl: String,
    val patchSha256: String,
    val patchSizeBytes: Long,
    val algorithm: String,
)
