/*
 * References an offline artwork asset by a hash that must be exactly 64 lowercase hexadecimal
 * characters.
 */
package app.cache.store

import com.obnetor.xfdm.domain.model.download.OfflineArtworkKind

data class OfflineArtworkRef(
    val assetHash: String,
    val kind: OfflineArtworkKind,
) {
    init {
        require(Regex("^[0-9a-f]{64}$").matches(assetHash))
    }
}
