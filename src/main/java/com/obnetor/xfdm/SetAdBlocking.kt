/*
 * Builds a lambda that forwards a block reason and an on/off flag to the presenter.
 */
package com.obnetor.xfdm

import com.obnetor.xfdm.ad.AdPresenter
import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason

internal fun setAdBlocking(presenter: AdPresenter) = { reason: AdPresentationBlockReason, active: Boolean ->
    presenter.setBlocking(reason, active)
}
