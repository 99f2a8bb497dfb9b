package com.obnetor.xfdm.ad

import android.app.Activity
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason

/** What the Activity and the app shell tell the ad coordinator. */
interface AdPresenter {
    /** The page instance that may show an ad now; null when none may. */
    fun setActivePageInstance(pageInstanceId: String?)

    /**
     * Applies the privacy and personalised-ads consent and, once the privacy policy is accepted,
     * starts the ad SDK with them.
     */
    suspend fun awaitPresentation(privacyPolicyAccepted: Boolean, personalizedAdvertising: Boolean)

    fun onResume(activity: Activity)

    fun onPause(activity: Activity)

    /** The one start-up interruption showing now, or null; it replaces the previous one. */
    fun setBlockReason(reason: AdPresentationBlockReason?)

    /**
     * Unlike setBlockReason, this takes a flag, so it can also lift a block.
     */
    fun setBlocking(reason: AdPresentationBlockReason, blocked: Boolean)
}
