/*
 * Lists the three delivery kinds an ad can take.
 */
package com.obnetor.xfdm.domain.model.ad

enum class AdDelivery {
    OperationalMaterial,
    SdkRewarded,
    SdkInterstitial,
}
