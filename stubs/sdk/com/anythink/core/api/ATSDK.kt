// Stand-in for the AnyThink (TopOn/Taku) ad SDK, served by no registry here: an ad service is not rebuilt.
// It "loads" a plain placeholder ad for each auto-load placement and "shows" it as a full-screen card,
// calling the listeners as the SDK does. It grants nothing: a reward only reaches the app's own code,
// whose checks (and the server's) still decide.
package com.anythink.core.api

import android.content.Context

/** SDK switches; placements only fill after [init] and [start]. */
object ATSDK {
    @Volatile var isStarted: Boolean = false
        private set
    var appId: String? = null
        private set
    var personalizedAdStatus: Int = 1
        private set
    private var logDebug = false

    fun setNetworkLogDebug(debug: Boolean) { logDebug = debug }

    /** 1 allows personalised ads, 2 does not. */
    fun setPersonalizedAdStatus(status: Int) { personalizedAdStatus = status }

    fun init(context: Context, appId: String, appKey: String) { this.appId = appId }

    fun start() { isStarted = appId != null }
}
