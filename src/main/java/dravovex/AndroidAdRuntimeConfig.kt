/*
 * Holds ad runtime settings whose defaults leave ads disabled with no placements. Default is the
 * instance built from all defaults.
 */
package dravovex

import com.obnetor.xfdm.domain.model.ad.AdPlacementCode

data class AndroidAdRuntimeConfig(
    val adsEnabled: Boolean = false,
    val placements: Map<AdPlacementCode, AdPlacementRuntimeConfig> = emptyMap(),
    val fullscreenPolicy: AdFullscreenPolicy = AdFullscreenPolicy(),
    val schemaVersion: Int = 0,
    val channel: String = "",
    val versionCode: Int = 0
) {
    /**
     * Returns null when the code has no entry in placements.
     */
    fun getPlacement(code: AdPlacementCode): AdPlacementRuntimeConfig? = placements[code]

    companion object {
        val Default: AndroidAdRuntimeConfig = AndroidAdRuntimeConfig()
    }
}
