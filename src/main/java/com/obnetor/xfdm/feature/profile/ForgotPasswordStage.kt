/*
 * Lists the three stages a forgot-password flow can be in.
 */
package com.obnetor.xfdm.feature.profile

enum class ForgotPasswordStage {
    EnterEmail,
    EnterCode,
    Done
}
