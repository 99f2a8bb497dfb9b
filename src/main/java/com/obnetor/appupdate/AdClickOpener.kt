package com.obnetor.appupdate

import com.obnetor.xfdm.ad.AdClickRouter

/** Opens the given link through the ad click router, ignoring its result. */
internal class AdClickOpener(private val router: AdClickRouter) : (String) -> Unit {
    /**
     * Hands the url to the router unchanged, with no checks here.
     */
    override fun invoke(url: String) {
        router.openAdClick(url)
    }
}
