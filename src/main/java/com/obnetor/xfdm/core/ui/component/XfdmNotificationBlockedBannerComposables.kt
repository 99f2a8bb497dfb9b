/*
 * Holds one shared composable lambda that draws a fixed label inside a row scope.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object XfdmNotificationBlockedBannerComposables {
    val bannerButtonLambda: @Composable RowScope.() -> Unit = {
        Text("去开启")
    }
}
