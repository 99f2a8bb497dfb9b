package com.obnetor.appupdate

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.obnetor.xfdm.feature.download.MediaStorageManagementRoute
import com.obnetor.xfdm.feature.profile.WechatBindingRoute
import com.obnetor.xfdm.feature.status.ServiceStatusRoute

/**
 * Each property adapts navigation callbacks into a call to one feature route, so callers can hold
 * a screen as a plain composable function value.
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

    @Composable
    private fun downloadsManagementContent(onBack: () -> Unit, onManageDownloads: () -> Unit) {
        MediaStorageManagementRoute(onBack = onBack, onManageDownloads = onManageDownloads)
    }

    @Composable
    private fun wechatBindingContent(onBack: () -> Unit, onReturnToProfile: () -> Unit) {
        WechatBindingRoute(onBack = onBack, onReturnToProfile = onReturnToProfile)
    }

    @Composable
    private fun serviceStatusContent(onBack: () -> Unit) {
        // The context is read during composition so the URL opener is bound to the context of the
        // current composition.
        val context = LocalContext.current
        ServiceStatusRoute(
            onBack = onBack,
            onIgnoreMessage = context::openExternalUrl
        )
    }
}
