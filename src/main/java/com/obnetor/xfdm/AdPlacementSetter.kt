/*
 * Function object that hands each received string to the presenter's setActivePageInstance.
 */
package com.obnetor.xfdm

import com.obnetor.xfdm.ad.AdPresenter

private class AdPlacementSetter(private val receiver: AdPresenter) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.setActivePageInstance(p1)
    }
}
