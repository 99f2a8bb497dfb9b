/*
 * Declares a set of tone values that only code in this file can use.
 */
package com.obnetor.xfdm.feature.profile

private enum class ConclusionTone {
    Brand,
    Success,
    Notice,
    Muted
}
