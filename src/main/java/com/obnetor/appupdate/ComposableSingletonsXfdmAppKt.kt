/*
 * Holds three composable lambdas, each passing its callbacks unchanged and in the same order to a
 * matching content function.
 */
package com.obnetor.appupdate

import androidx.compose.runtime.Composable

/**
 * Being an object, each property is created once, so every read returns the same lambda instance.
 */
object ComposableSingletonsXfdmAppKt {
    val downloadsManagementScreen: @Composable (() -> Unit, () -> Unit) -> Unit =
        { onBack: () -> Unit, onManageDownloads: () -> Unit ->
            downloadsManagementContent(onBack, onManageDownloads)
        }

    val serviceStatusScreen: @Composable (() -> Unit) -> Unit =
        { onBack: () -> Unit ->
            serviceStatusContent(onBack)
        }

    val wechatBindingScreen: @Composable (() -> Unit, () -> Unit) -> Unit =
        { onBack: () -> Unit, onReturnToProfile: () -> Unit ->
            wechatBindingContent(onBack, onReturnToProfile)
        }
}
