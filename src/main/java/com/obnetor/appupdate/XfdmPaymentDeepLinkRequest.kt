/*
 * Two requests with the same trade number are still unequal when their requestKey values differ.
 */
package com.obnetor.appupdate

data class XfdmPaymentDeepLinkRequest(
    val tradeNo: String?,
    val requestKey: Long,
)
