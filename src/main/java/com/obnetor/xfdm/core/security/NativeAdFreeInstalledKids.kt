package com.obnetor.xfdm.core.security

import com.obnetor.xfdm.domain.repository.ItemListRepository
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Ids from the native library's comma-separated list, trimmed and without empty entries.
 * An unavailable native library yields an empty list.
 */
@Singleton
class NativeAdFreeInstalledKids @Inject constructor() : ItemListRepository {
    /**
     * Recomputed on every read, with one native call each time. For example, " a, ,b" gives [a,
     * b].
     */
    override val items: List<String>
        get() =
            runCatching { AdFreePermitNativeBridge.installedKids() }
                .getOrDefault("")
                .split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
}
