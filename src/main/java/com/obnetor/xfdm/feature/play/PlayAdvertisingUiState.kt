/*
 * Holds one immutable snapshot of the play feature's ad state: which placements are visible,
 * request progress, the episode and source the ads are bound to, the loaded materials and the
 * active ad-free lease.
 */
package com.obnetor.xfdm.feature.play

import dravovex.OperationalAdMaterial

data class PlayAdvertisingUiState(
    val entryVisible: Boolean = false,
    val playbackAdsVisible: Boolean = false,
    val playerBelowVisible: Boolean = false,
    val pauseAdEligible: Boolean = false,
    val requestInFlight: Boolean = false,
    val rewardedPreparationState: RewardedPreparationState =
        RewardedPreparationState.Waiting,
    val boundEpisodeId: Long? = null,
    val boundSourceCode: String? = null,
    val requestFinishedId: Long = 0L,
    val message: String? = null,
    val playerBelowMaterial: OperationalAdMaterial? = null,
    val playerPauseMaterial: OperationalAdMaterial? = null,
    val pauseAdVisible: Boolean = false,
    val pageInstanceId: String? = null,
    val entryInterstitialState: PlayEntryInterstitialState =
        PlayEntryInterstitialState.Waiting,
    val activeAdFreeLease: PlayAdFreeLeaseStatus? = null
) {
    /**
     * The pause ad is playable only when it is flagged visible and its material is loaded; if
     * either is missing, this is false.
     */
    val isPauseAdPlayable: Boolean
        get() = pauseAdVisible && playerPauseMaterial != null
}
