package com.obnetor.xfdm.core.ad

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError

/**
 * Only the error code and the preload flag are kept from the AdError.
 */
fun AdError.toAdErrorInfo(isPreload: Boolean = false): TakuVendorError = TakuVendorError(code, isPreload)

/** The show id of this ad, which identifies the reward; null when missing or blank. */
fun ATAdInfo.toRewardTransactionId(): String? = showId?.takeIf { it.isNotBlank() }
