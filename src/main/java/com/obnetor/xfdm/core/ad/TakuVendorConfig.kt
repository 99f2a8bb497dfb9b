/*
 * Holds ad vendor credentials and a map from placement codes to vendor placement IDs, and answers
 * startup and lookup queries from them. The environment string decides debug mode. The startup
 * code lists come from fixed companion lists, not from the map, so each listed code needs a map
 * entry before it can be resolved.
 */
package com.obnetor.xfdm.core.ad

data class TakuVendorConfig(
    val vendor: String,
    val environment: String,
    val appId: String,
    val appKey: String,
    val placementIds: Map<String, String>,
) {
    /** Only the Taku vendor is served by this client. */
    fun isSupported(): Boolean = vendor == "taku"
    fun isProductionEnvironment(): Boolean = environment == "production"
    /**
     * Debug is on for any value other than exactly "production", including a different case such
     * as "Production".
     */
    fun debugEnabled(): Boolean = !isProductionEnvironment()
    fun startupRewardedPlacementIds(): List<String> = rewardedPlacementList
    fun startupInterstitialPlacementIds(): List<String> = interstitialPlacementList
    /**
     * getValue throws NoSuchElementException for an unmapped code, so callers must pass only codes
     * that have an entry.
     */
    fun resolvePlacementId(placementCode: String): String = placementIds.getValue(placementCode)
    /**
     * Duplicate codes are removed before mapping, but two different codes that share an ID, as in
     * createDefault, still produce that ID twice.
     */
    fun startupPlacementIds(placementCodes: Collection<String>): List<String> {
        return placementCodes
            .distinct()
            .map { placementCode -> resolvePlacementId(placementCode) }
    }

    companion object {
        private val placementSet = setOf(
            "player_rewarded_ad_free",
            "home_interstitial",
            "search_interstitial",
            "profile_interstitial",
            "player_interstitial_break",
        )
        private val rewardedPlacementList = listOf("player_rewarded_ad_free")
        private val interstitialPlacementList = listOf(
            "home_interstitial",
            "search_interstitial",
            "profile_interstitial",
            "player_interstitial_break",
        )

        /**
         * Every code in both startup lists has an entry here, so resolving them does not throw.
         */
        fun createDefault(): TakuVendorConfig = TakuVendorConfig(
            vendor = "taku",
            environment = "production",
            appId = "YOUR_TAKU_APP_ID",
            appKey = "YOUR_TAKU_APP_KEY",
            placementIds = mapOf(
                "player_rewarded_ad_free" to "YOUR_REWARDED_PLACEMENT_ID",
                "home_interstitial" to "YOUR_INTERSTITIAL_PLACEMENT_ID",
                "search_interstitial" to "YOUR_INTERSTITIAL_PLACEMENT_ID",
                "profile_interstitial" to "YOUR_INTERSTITIAL_PLACEMENT_ID",
                "player_interstitial_break" to "YOUR_INTERSTITIAL_PLACEMENT_ID",
            ),
        )

    }
}
