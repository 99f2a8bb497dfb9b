/*
 * Reasons an ad cannot be presented, as plain enum constants.
 */
package com.obnetor.xfdm.domain.model.ad

enum class AdPresentationBlockReason {
    PrivacyConsent,
    UpdateFlow,
    Exam,
    Authentication,
    Payment,
    PermissionDialog,
    OtherRootInterruption,
}
