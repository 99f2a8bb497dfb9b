/*
 * A function object that passes each clicked ad URL to the router's openAdClick.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.ad.AdClickRouter

class SearchAdClickHandler(
    private val router: AdClickRouter
) : (String) -> Unit {
    override fun invoke(url: String) {
        router.openAdClick(url)
    }
}
