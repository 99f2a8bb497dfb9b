/*
 * Distinguishes the two kinds of badge eligibility: Manual and PermanentVip.
 */
package com.obnetor.xfdm.domain.model.badge

enum class BadgeEligibilityKind {
    Manual,
    PermanentVip
}
