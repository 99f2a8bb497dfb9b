/*
 * Holds an optional next signature and an optional message; either may be null.
 */
package com.obnetor.xfdm.feature.play

internal data class EnhancementDegradeToast(
    val nextSignature: String?,
    val message: String?
)
