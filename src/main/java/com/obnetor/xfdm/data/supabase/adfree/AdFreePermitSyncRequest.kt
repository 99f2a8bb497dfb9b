/*
 * Groups the values for a permit sync; knownAccountVersion is nullable, while the other three are
 * required.
 */
package com.obnetor.xfdm.data.supabase.adfree

import com.obnetor.xfdm.domain.model.adfree.AdFreeSyncTrigger

internal data class AdFreePermitSyncRequest(
    val installationBinding: String,
    val supportedKids: List<String>,
    val knownAccountVersion: Long?,
    val trigger: AdFreeSyncTrigger,
)
