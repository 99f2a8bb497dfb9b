package com.obnetor.xfdm.core.update

import java.util.Locale
import java.util.UUID

// Prefers a migrated legacy id, then the stored id, and only then a fresh random one.
internal fun AndroidStableInstallationIdProvider.getOrCreateFallback(): String {
    val legacyId = readLegacyId()?.let { migrateLegacyId(it) }
    val id = legacyId ?: readStoredId() ?: UUID.randomUUID().toString().lowercase(Locale.US)
    // The id is written back only when it differs, so a migrated or new id is persisted and an
    // unchanged stored id costs no write.
    if (readStoredId() != id) {
        storeId(id)
    }
    return id
}
