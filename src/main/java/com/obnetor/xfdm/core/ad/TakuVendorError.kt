/*
 * Vendor error with an optional code and whether it happened during loading.
 */
package com.obnetor.xfdm.core.ad

data class TakuVendorError(
    val code: String?,
    val duringLoad: Boolean,
)
