/*
 * Two ways profile feedback can be shown: toast or dialog.
 */
package com.obnetor.xfdm.feature.profile

enum class ProfileFeedbackPresentation {
    Toast,
    Dialog,
}
