/*
 * Holds composable lambdas for the verification section and for a mascot panel, which draws one
 * intro row per guideline.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ProfileVerificationComposables {
    /**
     * The section gets an empty trailing content lambda.
     */
    val verificationSectionLambda: @Composable () -> Unit = {
        ProfileVerificationSection { }
    }
    val mascotPanelLambda: @Composable (ColumnScope.() -> Unit) = {
        for (guideline in verificationGuidelines) {
            verificationIntroRow(guideline)
        }
    }
}
