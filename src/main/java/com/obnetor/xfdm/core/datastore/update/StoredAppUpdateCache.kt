/*
 * Pairs a raw update response with the epoch second it stays valid until.
 */
package com.obnetor.xfdm.core.datastore.update

data class StoredAppUpdateCache(
    val rawResponse: String,
    val validUntilEpochSeconds: Long,
)
